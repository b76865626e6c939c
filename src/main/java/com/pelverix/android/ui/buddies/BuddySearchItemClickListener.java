/*
 * Opens the profile of a tapped search result. A progress indicator stays up until the profile
 * callback reports a result, and an error message is shown when the fetch fails.
 */
package com.pelverix.android.ui.buddies;

import android.view.View;
import android.widget.AdapterView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.profile.ProfileDialogs;

final class BuddySearchItemClickListener implements AdapterView.OnItemClickListener
{
	final BuddySearchDialog owner;
	BuddySearchItemClickListener(final BuddySearchDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		Analytics.logEvent("NPA_BUDDIES_SEARCH_TAPPED_BUDDY");
		owner.showProgress(R.string.np__string_service_status_loading_label_key);
		// The tapped position indexes the search adapter's sorted list, so the user id comes from
		// the same row that was tapped.
		ProfileDialogs.showUserProfile(owner.adapter.getBuddy(position).getUserId(), owner.getChildFragmentManager(), new ProfileDialogs.ProfileResultCallback()
		{

			@Override
			public final void onResult(boolean success)
				{
					owner.hideProgress();
					if (!success)
					{
						owner.showMessage( R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
					}
				}
		});
	}
}
