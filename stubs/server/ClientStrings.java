/*
 * Stand-in for the game's server: the client strings misc/get-client-strings answers with, the
 * English texts for the string keys in the SDK's res/values.
 */
package server;

import java.util.HashMap;
import java.util.Map;

final class ClientStrings {
   static final Map<String, String> ENGLISH = new HashMap<String, String>();

   private ClientStrings() {
   }

   private static void put(String key, String text) {
      ENGLISH.put(key, text);
   }

   static {
      put("np__string_service_avatar_picker_status_failed_fetching_label_key", "Could not load the avatars.");
      put("np__string_service_buddies_buddy_approved_request_lable_key", "You are now buddies!");
      put("np__string_service_buddies_button_approve_key", "Approve");
      put("np__string_service_buddies_edit_textx_search_key", "Search players");
      put("np__string_service_buddies_failed_to_approve_error_key", "Could not approve this buddy request.");
      put("np__string_service_challenges_button_play_key", "Play");
      put("np__string_service_challenges_cells_more_players_label_key", "more players");
      put("np__string_service_challenges_expired_text_key", "Open to play:");
      put("np__string_service_challenges_time_left_days_key", "days left");
      put("np__string_service_challenges_time_left_hours_key", "hours left");
      put("np__string_service_challenges_time_left_minutes_key", "minutes left");
      put("np__string_service_challenges_time_left_one_day_key", "1 day left");
      put("np__string_service_challenges_time_left_one_hour_key", "1 hour left");
      put("np__string_service_forgot_password_button_key", "Reset password");
      put("np__string_service_forgot_password_description_key", "Enter your email and we will send you a link to reset your password.");
      put("np__string_service_forgot_password_edit_text_key", "Email");
      put("np__string_service_forgot_password_status_success_lable_key", "Check your email for the reset link.");
      put("np__string_service_general_button_cancel_key", "Cancel");
      put("np__string_service_general_button_ok_key", "OK");
      put("np__string_service_general_no_network_dialog_text_key", "No network connection. Please try again later.");
      put("np__string_service_general_signed_out_text_key", "You have been signed out.");
      put("np__string_service_launch_no_network_error_key", "Could not connect to the server. Please check your connection.");
      put("np__string_service_leaderboard_section_around_me_key", "Around me");
      put("np__string_service_leaderboard_section_buddies_key", "Buddies");
      put("np__string_service_leaderboard_section_top_key", "Top");
      put("np__string_service_leaderboard_time_range_all_time_key", "All time");
      put("np__string_service_leaderboard_time_range_today_key", "Today");
      put("np__string_service_leaderboard_time_range_week_key", "This week");
      put("np__string_service_loading_buddies_connecting_text_key", "Waiting for your buddies...");
      put("np__string_service_loading_buddy_connecting_text_key", "Waiting for your buddy...");
      put("np__string_service_loading_footer_more_one_player_label_key", "more player");
      put("np__string_service_loading_footer_more_players_lable_key", "more players");
      put("np__string_service_loading_level_text_key", "Level");
      put("np__string_service_loading_no_buddy_arrived_notification_key", "None of your buddies has arrived yet.");
      put("np__string_service_loading_random_connecting_text_key", "Finding opponents...");
      put("np__string_service_loading_sync_lengthy_wait_cancel_button_key", "Cancel");
      put("np__string_service_loading_sync_lengthy_wait_continue_button_key", "Keep waiting");
      put("np__string_service_loading_sync_lengthy_wait_text_key", "This is taking longer than usual. Keep waiting?");
      put("np__string_service_more_button_sign_in_key", "Sign in or sign up");
      put("np__string_service_more_button_sign_out_key", "Sign out");
      put("np__string_service_oponent_profile_button_add_buddy_key", "Add buddy");
      put("np__string_service_oponent_profile_button_add_buddy_notification_text_key", "Your buddy request was sent.");
      put("np__string_service_oponent_profile_button_add_buddy_notification_title_key", "Buddy request");
      put("np__string_service_oponent_profile_button_buddies_key", "Buddies");
      put("np__string_service_oponent_profile_button_challenge_key", "Challenge");
      put("np__string_service_oponent_profile_button_messages_key", "Messages");
      put("np__string_service_oponent_profile_button_unbuddy_key", "Remove buddy");
      put("np__string_service_oponent_profile_label_stream_key", "{USER_NAME}'s stream");
      put("np__string_service_oponent_profile_status_failed_to_add_buddy_label_key", "Could not add this buddy.");
      put("np__string_service_oponent_profile_status_failed_to_remove_buddy_label_key", "Could not remove this buddy.");
      put("np__string_service_oponent_profile_title_key", "Player profile");
      put("np__string_service_opponent_profile_button_cancel_outgoing_add_buddy_key", "Cancel request");
      put("np__string_service_opponent_profile_cancel_outgoing_add_buddy_failed_error_key", "Could not cancel the buddy request.");
      put("np__string_service_opponent_profile_cancel_outgoing_add_buddy_request_alert_action_key", "Cancel request");
      put("np__string_service_opponent_profile_cancel_outgoing_add_buddy_request_alert_message_key", "Cancel your buddy request?");
      put("np__string_service_opponent_profile_remove_buddy_alert_action_key", "Remove");
      put("np__string_service_opponent_profile_remove_buddy_alert_message_key", "Remove this player from your buddies?");
      put("np__string_service_opponent_profile_status_failed_to_fetch_label_key", "Could not load this profile.");
      put("np__string_service_player_buddies_button_add_key", "Add");
      put("np__string_service_player_buddies_button_play_key", "Play");
      put("np__string_service_player_buddies_failed_to_add_buddy_error_key", "Could not add this buddy.");
      put("np__string_service_player_buddies_failed_to_fetch_error_key", "Could not load the buddies.");
      put("np__string_service_post_description_key", "Say something...");
      put("np__string_service_post_status_label_key", "Posting...");
      put("np__string_service_privacy_policy_text_key", "We keep your player name, picture, scores, posts and buddies to run the game's "
            + "social features, and show them to the other players. We do not sell your data. Signing out ends your "
            + "session on this device.");
      put("np__string_service_profile_button_buddies_key", "Buddies");
      put("np__string_service_profile_button_messages_key", "Messages");
      put("np__string_service_profile_edit_description_key", "Tell other players about yourself.");
      put("np__string_service_profile_edit_gender_female_key", "Female");
      put("np__string_service_profile_edit_gender_male_key", "Male");
      put("np__string_service_profile_edit_gender_unspecified_key", "Unspecified");
      put("np__string_service_profile_edit_leave_without_save_alert_lable_key", "Leave without saving your changes?");
      put("np__string_service_profile_edit_leave_without_save_alert_leave_lable_key", "Leave");
      put("np__string_service_profile_edit_leave_without_save_alert_persist_lable_key", "Stay");
      put("np__string_service_profile_edit_option_select_avatar_key", "Choose an avatar");
      put("np__string_service_profile_edit_option_select_photo_key", "Choose a photo");
      put("np__string_service_profile_edit_option_take_photo_key", "Take a photo");
      put("np__string_service_profile_edit_text_birthday_key", "Birthday");
      put("np__string_service_profile_edit_text_city_key", "City");
      put("np__string_service_profile_edit_text_county_key", "Country");
      put("np__string_service_profile_edit_text_gender_key", "Gender");
      put("np__string_service_profile_edit_text_name_key", "Name");
      put("np__string_service_profile_edit_title_key", "Edit profile");
      put("np__string_service_profile_edit_updating_failed_label_key", "Could not save your profile.");
      put("np__string_service_profile_edit_updating_label_key", "Saving...");
      put("np__string_service_profile_lable_my_stream_key", "My stream");
      put("np__string_service_profile_lable_nextpeer_id_key", "ID: {NEXTPEER_ID}");
      put("np__string_service_profile_title_mine_key", "My profile");
      put("np__string_service_report_player_failed_label_key", "Could not send the report.");
      put("np__string_service_report_player_reason_cheating_key", "Cheating");
      put("np__string_service_report_player_reason_name_key", "Offensive name");
      put("np__string_service_report_player_reason_picture_key", "Offensive picture");
      put("np__string_service_report_player_reason_posts_key", "Abusive posts");
      put("np__string_service_report_player_title_key", "Report player");
      put("np__string_service_results_match_score_not_available_text_key", "Not played yet");
      put("np__string_service_results_random_score_not_available_text_key", "Still playing");
      put("np__string_service_signin_button_key", "Sign in");
      put("np__string_service_signin_button_forgot_password_key", "Forgot password?");
      put("np__string_service_signin_button_privacy_key", "Privacy policy");
      put("np__string_service_signin_label_key", "Sign in");
      put("np__string_service_signin_label_add_buddy_key", "Sign in to add buddies");
      put("np__string_service_signin_label_async_challenge_key", "Sign in to challenge players");
      put("np__string_service_signin_label_challenge_buddy_key", "Sign in to challenge your buddies");
      put("np__string_service_signin_label_change_settings_key", "Sign in to change your settings");
      put("np__string_service_signin_label_edit_profile_key", "Sign in to edit your profile");
      put("np__string_service_signin_label_flag_key", "Sign in to report players");
      put("np__string_service_signin_label_like_key", "Sign in to like posts");
      put("np__string_service_signin_label_message_buddy_key", "Sign in to message your buddies");
      put("np__string_service_signin_label_post_key", "Sign in to post");
      put("np__string_service_signin_label_share_moments_key", "Sign in to share your moments");
      put("np__string_service_signin_status_fetching_user_label_key", "Loading your profile...");
      put("np__string_service_signin_text_email_key", "Email");
      put("np__string_service_signin_text_password_key", "Password");
      put("np__string_service_signup_button_key", "Sign up");
      put("np__string_service_signup_button_signin_key", "I already have an account");
      put("np__string_service_signup_status_signing_up_label_key", "Creating your account...");
      put("np__string_service_signup_status_failed_label_key", "Sign up failed.");
      put("np__string_service_signup_error_name_is_too_long_key", "That name is too long.");
      put("np__string_service_signup_profile_button_done_key", "Done");
      put("np__string_service_signup_profile_description_key", "Choose your name and photo.");
      put("np__string_service_signup_status_updating_user_failed_lable_key", "Could not save your name and photo.");
      put("np__string_service_signup_status_updating_user_lable_key", "Saving...");
      put("np__string_service_status_loading_label_key", "Loading...");
      put("np__string_service_timestamp_days_ago_key", "days ago");
      put("np__string_service_timestamp_hours_ago_key", "hours ago");
      put("np__string_service_timestamp_just_now_key", "Just now");
      put("np__string_service_timestamp_minutes_ago_key", "minutes ago");
      put("np__string_service_timestamp_one_day_ago_key", "1 day ago");
      put("np__string_service_timestamp_one_minute_ago_key", "1 minute ago");
      put("np__string_service_timestamp_seconds_ago_key", "seconds ago");
   }
}
