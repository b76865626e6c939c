/*
 * Binds one row of the challenge list. While the current user still has to play, the row shows a
 * play button and the first other user. Otherwise it shows the user's rank with a gold or silver
 * badge, an ongoing icon for active matches, and the user with the top played score.
 * ChallengeStatusHelper decides which case applies, and the current user is found by the profile's
 * user id. The time line shows expiry while play is open and creation time after that.
 */
package com.pelverix.android.ui.tournaments;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.challenges.ChallengeMatchUser;
import com.pelverix.android.challenges.NPMatchUserStatus;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.ui.dialog.TimestampFormatter;

final class ChallengeItemHolder {


	private final NPCircularImageView picture;
	private final TextView name;
	private final TextView timestamp;
	private final TextView playerCount;
	private final View buttonContainer;
	private final NPButton playButton;
	private final View completedContainer;
	private final ImageView badge;
	private final ImageView onGoingIcon;
	private final TextView position;
	
	public ChallengeItemHolder(final View view) {
		picture = (NPCircularImageView) view.findViewById(R.id.np__challenges_list_item_picture);
		name = (TextView) view.findViewById(R.id.np__challenges_list_item_name);
		timestamp = (TextView) view.findViewById(R.id.np__challenges_list_item_timestamp);
		playerCount = (TextView) view.findViewById(R.id.np__challenges_list_item_num_of_players);
		buttonContainer = view.findViewById(R.id.np__challenges_list_item_button_container);
		playButton = (NPButton) view.findViewById(R.id.np__challenges_list_item_button);
		completedContainer = view.findViewById(R.id.np__challenges_list_item_completed_left_part_container);
		badge = (ImageView) view.findViewById(R.id.np__challenges_list_item_badge);
		onGoingIcon = (ImageView) view.findViewById(R.id.np__challenges_list_item_on_going_icon);
		position = (TextView) view.findViewById(R.id.np__challenges_list_item_position);
	}
	
	/**
	 * The containers are set before the null check on userToDisplay. If no user is found, the
	 * picture, name, time and player count keep whatever they held before.
	 */
	public final void bind(final ChallengeMatch match, final Resources resources) {
		
		boolean playAvailable = ChallengeStatusHelper.needsToPlay(match);
		
		
		ChallengeMatchUser userToDisplay = null;
		// With no current profile, userToDisplay stays null and the bind stops after the button
		// setup.
		if (playAvailable) {
			// Show the first user in the match who isn't me.
			final NPUserProfile profile = ProfileManager.getInstance().getCurrentProfile();
			if (profile != null) {
				final String myUserId = profile.profileData.userId;
				for (final ChallengeMatchUser user : match.getUsers()) {
					if (!user.getUserId().equals(myUserId)) {
						userToDisplay = user;
						break;
					}
				}
			}
			buttonContainer.setVisibility(View.VISIBLE);
			completedContainer.setVisibility(View.GONE);
			playButton.setText(LocalizedStrings.getInstance().localize(resources.getString(R.string.np__string_service_challenges_button_play_key)));
			onGoingIcon.setVisibility(View.INVISIBLE);
		} else {
			// Play not available.

			userToDisplay = findMyEntry(match);
			
			// Starts from my own entry and switches to any played user with a strictly higher
			// score. Each switch raises the bar, so the loop ends on the highest played score,
			// keeping the earliest on ties. For example, with me at 50, A at 70 played and B at 90
			// played, B is shown.
			if (userToDisplay != null) {
				for (final ChallengeMatchUser user : match.getUsers()) {
					if (user.getScore() > userToDisplay.getScore() && user.getStatus().equals(NPMatchUserStatus.PLAYED)) {
						userToDisplay = user;
					}
				}	
			}
			
			completedContainer.setVisibility(View.VISIBLE);
			buttonContainer.setVisibility(View.GONE);
			
			// Stays -1, and is shown as -1, when my entry is missing.
			int pos = -1;
			final ChallengeMatchUser me = findMyEntry(match);
			if (me == null) {
				NPLog.e("Challenges screen - None of the users is mine. match - " + match);
			} else if (me.getStatus().equals(NPMatchUserStatus.PLAYED)) { 
				// Rank is 1 plus the number of users scoring above me, and unplayed users count
				// here too. With scores 90, 70 and mine 50 the rank is 3. Equal scores share a
				// rank.
				pos = 1;				
				for (final ChallengeMatchUser user : match.getUsers()) {
					if (user.getScore() > me.getScore()) {
						pos++;
					}
				}				
			} else {
				pos = match.getUsers().size();
			}
			
			position.setText(String.valueOf(pos));
			
			// Only rank 1 gets gold. Every other value, including -1, gets silver.
			if (pos == 1) {
				badge.setImageDrawable(resources.getDrawable(R.drawable.np__ic_badge_gold));
			} else {
				badge.setImageDrawable(resources.getDrawable(R.drawable.np__ic_badge_silver));
			}
			
			// INVISIBLE rather than GONE keeps the icon's space in the layout, so the row does not
			// shift between states.
			if (ChallengeStatusHelper.isActive(match)) {
				onGoingIcon.setVisibility(View.VISIBLE);
			} else {
				onGoingIcon.setVisibility(View.INVISIBLE);
			}
		}
		
		if (userToDisplay == null) {
			NPLog.e("Challenges screen - No user to display from match - " + match);
			return;
		}

		final String picUrl = userToDisplay.getPictureUrl();
		if (TextUtils.isEmpty(picUrl)) {
			picture.setImageResource(R.drawable.np__ic_default_player_profile);
		} else {
			ImageLoader.getInstance().loadImage(picUrl, picture);
		}		
		
		name.setText(userToDisplay.getName());

		if (playAvailable) {
			// The expiration timestamp is shown behind a localized prefix, as a relative time.
			final Long createdMillis = Long.valueOf(match.getExpirationTimestamp());
			timestamp.setText(LocalizedStrings.getInstance().localize(resources.getString(R.string.np__string_service_challenges_expired_text_key)) + " " + TimestampFormatter.formatRelativeTime(resources, createdMillis));
		} else {
			// Get relevant creation timestamp.
			final long createdSeconds = match.getCreationTimestamp();
			// The relative creation time is passed as the argument of the np__challenges_created
			// format string.
			timestamp.setText(resources.getString(R.string.np__challenges_created, TimestampFormatter.formatRelativeTime(resources, createdSeconds)));
		}

		// Get the number of players.
		int nOfPlayers = match.getUsers().size() - 1;
		// The count leaves out one entry, the current user, and is shown only when there is more
		// than one other player. For example, 3 users show 2, and 2 users hide the line.
		if (nOfPlayers > 1) {
			playerCount.setVisibility(View.VISIBLE);
			playerCount.setText(resources.getString(R.string.np__challenges_players, nOfPlayers, LocalizedStrings.getInstance().localize(resources.getString(R.string.np__string_service_challenges_cells_more_players_label_key))));
		} else {
			playerCount.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the current user's entry, or null when there is no profile or no user id matches. It
	 * matches the helper's lookup in ChallengeStatusHelper.
	 */
	private static ChallengeMatchUser findMyEntry(final ChallengeMatch match) {
		ChallengeMatchUser ret = null;
		final NPUserProfile profile = ProfileManager.getInstance().getCurrentProfile();
		if (profile != null) {
			final String myUserId = profile.profileData.userId;
			for (final ChallengeMatchUser user : match.getUsers()) {
				if (user.getUserId().equals(myUserId)) {
					ret = user;
					break;
				}
			}
		}
		return ret;
	}

}
