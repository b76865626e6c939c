/*
 * Each time the tab shows, BuddyManager refreshes and setRows rebuilds the adapter with one
 * FriendRecord per buddy, then one RequestRecord per incoming request that carries a user.
 * Approving goes through approveListener, which on success marks the matching request rows in
 * place instead of fetching again. Tapping any row opens that user's profile, and a failed
 * refresh, approval or profile fetch shows an alert with an OK button.
 */
package com.pelverix.android.ui.buddies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelverix.android.R;
import com.pelverix.android.buddies.Buddy;
import com.pelverix.android.buddies.BuddyData;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.buddies.BuddyRequest;
import com.pelverix.android.ui.dialog.DialogUtils;
import com.pelverix.android.ui.dialog.TabFragment;
import com.pelverix.android.ui.profile.ProfileDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * The buddies tab: the user's buddies and incoming requests, each request with an approve button.
 * The rows are built again from BuddyManager every time the tab shows; a request approved since
 * then stays a request row with the approved label.
 */
public final class BuddiesFragment extends TabFragment
{
	/**
	 * Created in onCreateView; onShow skips the refresh while it is still null, as when the tab is
	 * shown before its view exists.
	 */
	private BuddyListAdapter<BuddyRecord> adapter;

	private final BuddyActionListener approveListener = new BuddyActionListener()
	{
		@Override
		public final void onBuddyAction(final String userId)
		{
			BuddyManager.getInstance().approveBuddy(userId, new BuddyManager.ResultCallback()
			{
				@Override
				public final void onResult(final boolean success)
				{
					// On failure the rows stay as they were, so the approve button remains for
					// another try.
					if (!success)
					{
						showError(R.string.np__string_service_buddies_failed_to_approve_error_key);
						return;
					}
					// Every request row with that user id is marked, so a user listed twice shows
					// approved in both rows; buddy rows are left alone.
					for (int i = 0; i < adapter.getCount(); i++)
					{
						final BuddyRecord record = adapter.getBuddy(i);
						if ((record instanceof RequestRecord) && userId.equals(record.getUserId()))
						{
							((RequestRecord) record).setNewlyApproved();
						}
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View layout = inflater.inflate(R.layout.np__fragment_buddies, container, false);

		layout.findViewById(R.id.np__buddies_search_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View v)
			{
				new BuddySearchDialog().show(getChildFragmentManager(), "NPDialogFragmentBuddiesSearch");
			}
		});

		final ListView list = (ListView) layout.findViewById(R.id.np__buddies_list);
		adapter = new BuddyListAdapter<BuddyRecord>(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				ProfileDialogs.showUserProfile(adapter.getBuddy(position).getUserId(), getChildFragmentManager(), new ProfileDialogs.ProfileResultCallback()
				{
					@Override
					public final void onResult(final boolean success)
					{
						if (!success)
						{
							showError(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
						}
					}
				});
			}
		});
		return layout;
	}

	@Override
	public final void onShow()
	{
		super.onShow();
		if (null == adapter)
		{
			return;
		}
		BuddyManager.getInstance().refresh(false, new BuddyManager.BooleanCallback()
		{
			@Override
			public final void onComplete(final boolean success)
			{
				// The refresh can end after the fragment has left its activity, where getActivity
				// would return null for the alert, so the reply is dropped.
				if (!isAdded())
				{
					return;
				}
				if (!success)
				{
					showError(R.string.np__string_service_player_buddies_failed_to_fetch_error_key);
					return;
				}
				// The data is read from the manager after the refresh rather than passed in by the
				// callback.
				setRows(BuddyManager.getInstance().getBuddyData());
			}
		});
	}

	/**
	 * BuddyManager keeps the newest buddy first, so earlier buddies get larger timestamps.
	 */
	private void setRows(final BuddyData data)
	{
		final List<BuddyRecord> rows = new ArrayList<BuddyRecord>();
		if (null != data)
		{
			final List<Buddy> buddies = data.getBuddies();
			for (int i = 0; i < buddies.size(); i++)
			{
				// Timestamps count down from the list size: with 3 buddies, indexes 0, 1 and 2 get
				// 3, 2 and 1, so the manager's first buddy keeps the top place.
				rows.add(new FriendRecord(buddies.get(i), buddies.size() - i));
			}
			for (final BuddyRequest request : data.getIncomingRequests())
			{
				// Requests without a user are skipped, since a row needs the user's id, name and
				// image.
				if (null != request.getUser())
				{
					rows.add(new RequestRecord(request.getUser(), approveListener));
				}
			}
		}
		adapter.setItems(rows);
	}

	private void showError(final int message)
	{
		// Needs the fragment attached, since the alert is built on getActivity().
		DialogUtils.showAlertForResources(getActivity(), 0, message, R.string.np__string_service_general_button_ok_key, 0, null, null);
	}
}
