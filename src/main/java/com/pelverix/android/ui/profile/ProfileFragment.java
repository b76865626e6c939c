/*
 * Shows the current user's own profile card. It extends the shared base fragment with an edit
 * button, a post button and an ID row, and supplies titles, analytics event names and the stream
 * loader. Editing and posting both need a session: without one a sign-up dialog appears first, and
 * the action resumes from its onDone callback. A successful edit returns the updated profile to
 * refreshProfile, so the card shows the new values.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.util.LabelFormatter;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.gamestream.StreamBase;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.auth.SignUpDialogs;
import com.pelverix.android.ui.stream.GameStreamPostDialog;

final public class ProfileFragment extends ProfileBaseFragment {
	private ImageButton editButton, postButton;
	private TextView nextpeerIdView;
	private View idSeparator;
	
	public ProfileFragment() {
		// Reads the current profile during construction, so ProfileManager must already hold one
		// when this fragment is created.
		super(ProfileManager.getInstance().getCurrentProfile().profileData);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// detailsView is read after this call, so the base inflation must have set it.
		View cardView = super.onCreateView(inflater, container, savedInstanceState);
		
		this.editButton = (ImageButton) cardView.findViewById(R.id.np__user_profile_action_bar_button);
		this.editButton.setImageResource(R.drawable.np__ic_user_profile_edit);
		this.editButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_PROFILE_EDIT_PROFILE_PRESSED");
				startEditProfile();
			}
		});
		
		postButton = (ImageButton) cardView.findViewById(R.id.np__user_profile_action_bar_post_button);
		postButton.setVisibility(View.VISIBLE);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_PROFILE_POST_PRESSED");

				if (SessionManager.isLoggedIn()) { 
					(new GameStreamPostDialog()).show(getFragmentManager(), "NPFragmentGamestreamPostDialog"); 
				} else {
					// The post dialog opens only once sign-up reports it is done.
					SignUpDialogs.showSignUp(SignUpDialogs.DialogType.POST, getChildFragmentManager(), new SignUpDialogs.SignUpListener() {					
						@Override
						public void onDone() {
							(new GameStreamPostDialog()).show(getFragmentManager(), "NPFragmentGamestreamPostDialog");
						}
					});
				}
			}
		});
		
		this.nextpeerIdView = (TextView) this.detailsView.findViewById(R.id.np__user_profile_details_id);
		this.idSeparator = this.detailsView.findViewById(R.id.np__user_profile_details_second_separator);
		// Runs after the ID views are found, because onProfileLoaded writes to them. It fills the
		// card from the data given to the constructor.
		onProfileLoaded(getProfileData());
		
		return cardView;
	}

	@Override
	protected void onSubtitleSet(String subtitle) { }

	@Override
	protected void onProfileLoaded(NPUserProfile.ProfileData profile) {
		// The base fills the shared card fields first, then the ID row is added on top.
		super.onProfileLoaded(profile);
		
		// The ID row and its separator are shown together and hidden together.
		if (profile.nextpeerId != null) {
			final String idString = LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_lable_nextpeer_id_key));
			// The localized label and the ID are combined by LabelFormatter under the NEXTPEER_ID
			// field.
			this.nextpeerIdView.setText(LabelFormatter.format(idString, LabelFormatter.Field.NEXTPEER_ID, profile.nextpeerId));
			this.nextpeerIdView.setVisibility(View.VISIBLE);
			this.idSeparator.setVisibility(View.VISIBLE);
		} else {
			this.nextpeerIdView.setVisibility(View.GONE);
			this.idSeparator.setVisibility(View.GONE);
		}
	}

	@Override
	protected StreamBase createLoader() {
		// Returns the shared MyStream instance, not a new loader per fragment.
		return MyStream.getInstance();
	}

	protected void showEditDialog() {
		final UserProfileEditDialog dialog = new UserProfileEditDialog();
		// The listener is set before the dialog opens, so a save made in it always reaches
		// refreshProfile.
		dialog.setSaveListener(new UserProfileEditDialog.OnSaveListener() {		
			@Override
			public void onSaved(NPUserProfile.ProfileData profile) {
				// Receives the profile returned after the update succeeds, not the copy the dialog
				// built locally.
				refreshProfile(profile);
			}
		});
		openDialog(dialog, "NPDialogFragmentEditUserProfile");
	}
	
	@Override
	protected String getTitleText() { return LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_title_mine_key)); }

	@Override
	protected String getBuddiesButtonText() { return LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_button_buddies_key)); }

	@Override
	protected int getBuddiesCount() { return getProfileData().buddiesCount; }

	@Override
	protected String getMessagesButtonText() { return LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_button_messages_key)); }

	@Override
	protected String getStreamTitleText() { return LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_lable_my_stream_key)); }

	@Override
	protected void onEditPressed() {
		// The base's edit callback goes through the same session check as the edit button.
		startEditProfile();
	}

	private void startEditProfile() {
		// With no session, the sign-up dialog runs first and the edit dialog opens from onDone, so
		// the editor only opens for a signed-in user.
		if (SessionManager.isLoggedIn()) { 
			showEditDialog(); 
		} else {			
			SignUpDialogs.showSignUp(SignUpDialogs.DialogType.EDIT_PROFILE, getChildFragmentManager(), new SignUpDialogs.SignUpListener() {					
				@Override
				public void onDone() {
					showEditDialog();
				}
			});
		}
	}
	
	@Override
	protected String getDisplayedEventName() { return "NPA_PROFILE_DISPLAYED"; }

	@Override
	protected String getCancelledEventName() { return "NPA_PROFILE_CANCELLED"; }

	@Override
	protected String getBuddiesPressedEventName() { return "NPA_PROFILE_BUDDIES_PRESSED"; }

	@Override
	protected String getMessagesPressedEventName() { return "NPA_PROFILE_MESSAGES_PRESSED"; }

	@Override
	protected String getProfileImageTappedEventName() { return "NPA_PROFILE_PROFILE_IMAGE_TAPPED"; }

}
