/*
 * Builds the profile dialog in two stages: onCreateView inflates the frame with title, status line
 * and back button, then the stream-list base class creates the card through createHeaderView and
 * shows it above the user's stream. The card's views live in fields that onProfileLoaded fills, so
 * binding must wait until createHeaderView has run. Subclasses supply every title and analytics
 * event name and may override the rank, buddy count, subtitle and picture-tap hooks. The status
 * line is shared: showStatus and showErrorStatus differ only in colour, and each start hides it
 * again.
 */
package com.pelverix.android.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.ui.buddies.UserBuddiesDialog;
import com.pelverix.android.ui.stream.BaseStreamListFragment;

/**
 * The profile dialog shared by the own profile and another player's: the card (picture, name,
 * motto, rank and details, buddies and messages buttons) heads the list of that user's stream.
 * Subclasses bind the card through onProfileLoaded once their own views are found.
 */
public abstract class ProfileBaseFragment extends BaseStreamListFragment
{
	/**
	 * Not final: refreshProfile swaps in a newer copy, and the buddies button and default getters
	 * read whichever copy is current.
	 */
	private NPUserProfile.ProfileData profileData;

	private View rootView;
	private TextView statusView;
	private NPCircularImageView pictureView;
	private TextView nameView, subtitleView, rankView, locationView;
	private NPButton buddiesButton;
	/**
	 * Exposed to subclasses, unlike the other card views; set in createHeaderView.
	 */
	protected View detailsView;

	/**
	 * Only stores the profile; nothing is shown until a subclass calls onProfileLoaded.
	 */
	public ProfileBaseFragment(NPUserProfile.ProfileData profileData)
	{
		this.profileData = profileData;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.np__dialog_user_profile, container, false);

		((TextView) rootView.findViewById(R.id.np__user_profile_title)).setText(getTitleText());
		statusView = (TextView) rootView.findViewById(R.id.np__user_profile_status);
		((ImageButton) rootView.findViewById(R.id.np__user_profile_back_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The cancel event is logged before the dialog is dismissed.
				Analytics.logEvent(getCancelledEventName());
				dismissDialog();
			}
		});

		// The base finds the stream list in the root and adds the card from createHeaderView.
		super.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
		return rootView;
	}

	@Override
	protected View createHeaderView()
	{
		// Inflated without a parent; the base class decides where the returned card goes.
		final View card = getActivity().getLayoutInflater().inflate(R.layout.np__layout_user_profile_card, null);

		pictureView = (NPCircularImageView) card.findViewById(R.id.np__user_profile_picture);
		pictureView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.logEvent(getProfileImageTappedEventName());
				// The picture tap logs its event and then calls the onEditPressed hook, which does
				// nothing in this class.
				onEditPressed();
			}
		});
		nameView = (TextView) card.findViewById(R.id.np__user_profile_name);
		subtitleView = (TextView) card.findViewById(R.id.np__user_profile_subtitle);
		rankView = (TextView) card.findViewById(R.id.np__user_profile_rank);
		detailsView = card.findViewById(R.id.np__user_profile_details);
		locationView = (TextView) detailsView.findViewById(R.id.np__user_profile_details_location);

		buddiesButton = (NPButton) card.findViewById(R.id.np__user_profile_buddies_button);
		buddiesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.logEvent(getBuddiesPressedEventName());
				final UserBuddiesDialog dialog = new UserBuddiesDialog();
				final Bundle arguments = new Bundle();
				// The user id is read at tap time, so after refreshProfile the newer profile's id
				// is used.
				arguments.putString("BUNDLE_KEY_USER_ID", getProfileData().userId);
				dialog.setArguments(arguments);
				openDialog(dialog, "NPDialogFragmentUserBuddies");
			}
		});

		final NPButton messagesButton = (NPButton) card.findViewById(R.id.np__user_profile_messages_button);
		messagesButton.setText(getMessagesButtonText());
		messagesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.logEvent(getMessagesPressedEventName());
			}
		});

		((TextView) card.findViewById(R.id.np__user_profile_stream_label)).setText(getStreamTitleText());
		return card;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Hides any status on each start through the overridable clearStatus.
		clearStatus();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Analytics.logEvent(getDisplayedEventName());
	}

	public View getRootView()
	{
		return rootView;
	}

	public NPUserProfile.ProfileData getProfileData()
	{
		return profileData;
	}

	/**
	 * Binds the card to the profile.
	 */
	protected void onProfileLoaded(NPUserProfile.ProfileData profile)
	{
		// Writes into the card's views, so createHeaderView must have run; rank and buddy count go
		// through getters so subclasses can supply other values.
		ImageLoader.getInstance().loadImage(profile.imageUrl, pictureView);
		nameView.setText(profile.name);
		subtitleView.setText(profile.motto);
		onSubtitleSet(profile.motto);
		rankView.setText(String.valueOf(getRank()));

		// Joins city and country with ", " only when both exist: city Lyon and a code the country
		// map lacks, say XX, give "Lyon, XX"; a known code is replaced by its localized name; a
		// code alone gives no comma.
		final StringBuilder location = new StringBuilder();
		if (!TextUtils.isEmpty(profile.city))
		{
			location.append(profile.city);
		}
		if (!TextUtils.isEmpty(profile.countryCode))
		{
			final String countryName = LocalizedStrings.getInstance().getCountries().containsKey(profile.countryCode)
					? LocalizedStrings.getInstance().getCountries().get(profile.countryCode).getName() : profile.countryCode;
			location.append((location.length() > 0) ? ", " : "").append(countryName);
		}
		locationView.setText(location.toString());

		// For example, text "Buddies" and a count of 12 give "Buddies 12".
		buddiesButton.setText(getBuddiesButtonText() + " " + getBuddiesCount());
	}

	/**
	 * Takes a newer copy of the profile and shows it.
	 */
	protected void refreshProfile(NPUserProfile.ProfileData profile)
	{
		// Stored before binding so the getters and the buddies button read the new data.
		this.profileData = profile;
		onProfileLoaded(profile);
	}

	@Override
	protected void onItemClicked(String userId)
	{
		// Hands the tapped author to reloadProfile, which subclasses may override.
		reloadProfile(userId);
	}

	/**
	 * Opens the profile of a user picked in the stream.
	 */
	protected void reloadProfile(String userId)
	{
		// The new profile dialog is shown through this fragment's child fragment manager.
		ProfileDialogs.showUserProfile(userId, getChildFragmentManager(), null);
	}

	protected int getRank()
	{
		return getProfileData().rank;
	}

	protected int getBuddiesCount()
	{
		return getProfileData().buddiesCount;
	}

	protected void onSubtitleSet(String subtitle)
	{
	}

	/**
	 * Called when the picture is tapped.
	 */
	protected void onEditPressed()
	{
	}

	public void showStatus(int messageId)
	{
		showStatusText(messageId, R.color.np__grey);
	}

	public void showErrorStatus(int messageId)
	{
		showStatusText(messageId, R.color.np__palette_red);
	}

	private void showStatusText(int messageId, int colorId)
	{
		// Status calls made before onCreateView has found the status view do nothing.
		if (statusView == null)
		{
			return;
		}
		statusView.setText(LocalizedStrings.getInstance().localize(getResources().getString(messageId)));
		statusView.setTextColor(getResources().getColor(colorId));
		statusView.setVisibility(View.VISIBLE);
	}

	public void hideStatus()
	{
		if (statusView != null)
		{
			statusView.setVisibility(View.GONE);
		}
	}

	/**
	 * Called on each start, so a status left from before does not stay.
	 */
	protected void clearStatus()
	{
		hideStatus();
	}

	public void showConfirmation(int title, int message, int primaryButton, int secondaryButton,
			View.OnClickListener primaryListener, View.OnClickListener secondaryListener)
	{
		// Passes straight to the base's showAlertWithButtons so callers outside the class
		// hierarchy can use it.
		showAlertWithButtons(title, message, primaryButton, secondaryButton, primaryListener, secondaryListener);
	}

	protected abstract String getTitleText();

	protected abstract String getBuddiesButtonText();

	protected abstract String getMessagesButtonText();

	protected abstract String getStreamTitleText();

	protected abstract String getDisplayedEventName();

	protected abstract String getCancelledEventName();

	protected abstract String getBuddiesPressedEventName();

	protected abstract String getMessagesPressedEventName();

	protected abstract String getProfileImageTappedEventName();
}
