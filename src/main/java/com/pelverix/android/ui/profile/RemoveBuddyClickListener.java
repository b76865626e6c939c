/*
 * Handles a click on the unbuddy button. It logs an analytics event and asks the fragment to show
 * a confirmation with the remove-buddy message, action and cancel labels.
 * RemoveBuddyConfirmListener is attached there and performs the removal.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.open.ui.NPButton;

final class RemoveBuddyClickListener implements View.OnClickListener {

    /**
     * Package-private so RemoveBuddyConfirmListener can reach the fragment through this listener.
     */
    final OpponentProfileFragment fragment;
    private final NPButton button;

    RemoveBuddyClickListener(OpponentProfileFragment fragment, NPButton button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        Analytics.logEvent("NPA_OPPONENT_REMOVE_BUDDY_PRESSED");
        fragment.showConfirmation(0,
                R.string.np__string_service_opponent_profile_remove_buddy_alert_message_key,
                R.string.np__string_service_opponent_profile_remove_buddy_alert_action_key,
                R.string.np__string_service_general_button_cancel_key,
                new RemoveBuddyConfirmListener(this, button),
                null);
    }

}
