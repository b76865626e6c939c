/*
 * Dialog that lists one user's buddies, read from the "BUNDLE_KEY_USER_ID" argument. Creating the
 * view shows progress and starts loading through BuddiesLoadCallback, which fills the adapter and
 * hides the progress. A row tap opens the buddy's profile. The row buttons share one
 * BuddyActionHandler, which ends in the static addBuddy or challengeBuddy helpers.
 */
package com.pelverix.android.ui.buddies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.ui.dialog.BaseDialogFragment;
import com.pelverix.android.ui.invite.InviteDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog displaying the buddies list of a given user.
 */
public final class UserBuddiesDialog extends BaseDialogFragment
{
	private ImageButton backButton;
	private ListView buddyList;

	/**
	 * Package-visible so that the load callback can set items and the click listener can read
	 * rows.
	 */
	BuddyListAdapter<PlayableBuddyItem> adapter;
	
	private String userId;
	
	/**
	 * One listener instance is shared by every row item built in BuddiesLoadCallback.
	 */
	final BuddyActionListener actionListener = new BuddyActionHandler(this);
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final Bundle arguments = getArguments();
		// Without this argument userId stays null, and it is passed to the load request unchanged.
		if ((null != arguments) && arguments.containsKey("BUNDLE_KEY_USER_ID"))
		{
			userId = arguments.getString("BUNDLE_KEY_USER_ID");
		}
		
		final View layout = inflater.inflate(R.layout.np__dialog_user_profile_buddies, container, false);

		backButton = (ImageButton) layout.findViewById(R.id.np__user_profile_buddies_back_button);
		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public final void onClick(final View v)
			{
				Analytics.logEvent("NPA_PLAYER_BUDDIES_CANCELLED");
				dismissDialog();
			}
		});

		buddyList = (ListView) layout.findViewById(R.id.np__user_profile_buddies_list);
		
		adapter = new BuddyListAdapter<PlayableBuddyItem>(getActivity());
		buddyList.setAdapter(adapter);
		// Loading starts here, so the progress indicator is shown while the view is still being
		// built.
		loadBuddies();
		buddyList.setOnItemClickListener(new BuddyItemClickListener(this));
		
		return super.onCreateView(inflater, (ViewGroup) layout, savedInstanceState);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		
		Analytics.logEvent("NPA_PLAYER_BUDDIES_DISPLAYED");
	}

	private void loadBuddies()
	{
		// Shown before the request starts. BuddiesLoadCallback hides it on every outcome of the
		// list fetch.
		showProgress(R.string.np__string_service_status_loading_label_key);
		BuddyManager.getInstance().getBuddiesOfUser(userId, new BuddiesLoadCallback(this));
	}

	static void addBuddy(final UserBuddiesDialog dialog, final String userId)
	{
		BuddyManager.getInstance().requestBuddy(userId, new BuddyManager.ResultCallback()
		{

			@Override
			public final void onResult(final boolean success)
			{
				if (success)
				{
					// On success the whole list reloads, so the new buddy's row picks up its
					// changed status and button.
					dialog.loadBuddies();
				}
				else
				{
					dialog.showMessage(R.string.np__string_service_player_buddies_failed_to_add_buddy_error_key);
				}
			}
		});
	}

	static void challengeBuddy(final UserBuddiesDialog dialog, final String userId)
	{
		final List<String> ids = new ArrayList<String>();
		ids.add(userId);
		// The invite dialog receives a one-element list holding only the challenged user's id.
		InviteDialogs.show(dialog.getActivity(), dialog.getChildFragmentManager(), ids);
	}
}
