/*
 * Handles a click on the buddy button while it is in the cancel-outgoing-request state. It logs an
 * analytics event and asks the fragment to show a confirmation with the cancel-request message,
 * action and cancel labels. CancelRequestConfirmListener is attached there, so the request is
 * withdrawn only after the user confirms.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.open.ui.NPButton;

final class CancelRequestClickListener implements View.OnClickListener {

    /**
     * Package-private so CancelRequestConfirmListener can reach the fragment through this
     * listener.
     */
    final OpponentProfileFragment fragment;
    private final NPButton button;

    CancelRequestClickListener(OpponentProfileFragment fragment, NPButton button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        Analytics.logEvent("NPA_OPPONENT_REMOVE_BUDDY_PRESSED");
        fragment.showConfirmation(0,
                R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_request_alert_message_key,
                R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_request_alert_action_key,
                R.string.np__string_service_general_button_cancel_key,
                new CancelRequestConfirmListener(this, button),
                null);
    }

}
