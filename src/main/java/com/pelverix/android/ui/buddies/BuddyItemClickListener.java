/*
 * Opens the tapped buddy's profile from the buddies dialog. A progress indicator stays up until
 * the profile callback reports a result, and a failed fetch shows an error message.
 */
package com.pelverix.android.ui.buddies;

import android.view.View;
import android.widget.AdapterView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.ui.profile.ProfileDialogs;

final class BuddyItemClickListener implements AdapterView.OnItemClickListener {
    final UserBuddiesDialog owner;

    BuddyItemClickListener(final UserBuddiesDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        Analytics.logEvent("NPA_PLAYER_BUDDIES_INFO_PRESSED");
        owner.showProgress(R.string.np__string_service_status_loading_label_key);
        // The position indexes the adapter's sorted list, so it matches the row shown on screen.
        ProfileDialogs.showUserProfile(owner.adapter.getBuddy(position).getUserId(), owner.getChildFragmentManager(), new ProfileDialogs.ProfileResultCallback() {

            // Progress is hidden on both outcomes, and the error message is added only when the
            // fetch fails.
            @Override
            public final void onResult(boolean success) {
                owner.hideProgress();
                if (!success) {
                    owner.showMessage(R.string.np__string_service_opponent_profile_status_failed_to_fetch_label_key);
                }
            }
        });
    }
}
