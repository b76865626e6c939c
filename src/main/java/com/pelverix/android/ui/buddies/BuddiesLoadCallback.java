/*
 * Loads the displayed user's buddy list into the dialog's adapter in two asynchronous steps: the
 * buddy list arrives first, then one batch request fetches the relation status for every buddy id.
 * Each buddy becomes a PlayableBuddyItem that carries its status, whether it is the signed-in
 * user, and the dialog's shared action listener.
 */
package com.pelverix.android.ui.buddies;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.buddies.Buddy;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BuddiesLoadCallback implements BuddyManager.BuddyListCallback
{
	final UserBuddiesDialog owner;
	BuddiesLoadCallback(final UserBuddiesDialog owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onBuddies(final List<Buddy> buddies)
	{
		// A null list means the fetch failed. The alert's button closes the whole dialog, and the
		// progress indicator is hidden here because no status request follows.
		if (null == buddies)
		{
			owner.showAlert(R.string.np__string_service_player_buddies_failed_to_fetch_error_key, new View.OnClickListener()
			{
				
				@Override
				public final void onClick(final View v)
				{
					owner.dismissDialog();
				}
			});
			owner.hideProgress();
			return;
		}
		
		// An empty list only hides the progress indicator, so the adapter keeps whatever items it
		// already had.
		if (!buddies.isEmpty())
		{
			final List<String> ids = new ArrayList<String>(buddies.size());
			for (final Buddy item : buddies)
			{
				ids.add(item.getId());
			}
			BuddyManager.getInstance().getRelationStatuses(ids, new BuddyManager.StatusMapCallback()
			{
				@Override
				public final void onStatuses(final Map<String, BuddyManager.RelationStatus> statuses)
				{
					final List<PlayableBuddyItem> items = new ArrayList<PlayableBuddyItem>();
					String currentUserId = ProfileManager.getInstance().getCurrentProfile().profileData.userId;
					for (final Buddy buddy : buddies)
					{
						BuddyManager.RelationStatus status = BuddyManager.RelationStatus.UNAVAILABLE;
						String buddyUserId = buddy.getId();
						// The signed-in user's own entry is matched case-insensitively and always
						// keeps UNAVAILABLE, whatever status the map holds for it.
						boolean currentUserIsBuddy = currentUserId.equalsIgnoreCase(buddyUserId);
						// A buddy missing from the map, or a null map, falls back to UNAVAILABLE.
						if (!currentUserIsBuddy && (null != statuses) && statuses.containsKey(buddyUserId))
						{
							status = statuses.get(buddyUserId);
						}
						
						items.add(new PlayableBuddyItem(buddy, status, currentUserIsBuddy, owner.actionListener));
					}
					
					owner.adapter.setItems(items);
					owner.hideProgress();
				}
			});
		}
		else
		{
			owner.hideProgress();
		}
		
	}
}
