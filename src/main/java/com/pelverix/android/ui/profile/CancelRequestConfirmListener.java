/*
 * Runs after the user confirms withdrawing a pending outgoing buddy request. It shows a loading
 * status, then asks BuddyManager to remove the relation with the profile's user, passing the
 * fragment's current relationStatus, and hides the status when the asynchronous result arrives. On
 * success the same button goes back to the add-buddy state and relationStatus is reset to
 * UNAVAILABLE. On failure the cancel-failed error is shown and both are left unchanged.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.open.ui.NPButton;

final class CancelRequestConfirmListener implements View.OnClickListener {

    final CancelRequestClickListener clickListener;
    /**
     * The button whose click started this flow; it is restyled only on success.
     */
    private final NPButton button;

    CancelRequestConfirmListener(CancelRequestClickListener clickListener, NPButton button) {
        this.clickListener = clickListener;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        clickListener.fragment.showStatus(R.string.np__string_service_status_loading_label_key);
        BuddyManager.getInstance().removeBuddy(clickListener.fragment.getProfileData().userId, clickListener.fragment.relationStatus,
                new BuddyManager.ResultCallback() {
                    @Override
                    public void onResult(boolean succeeded) {
                        clickListener.fragment.hideStatus();
                        if (succeeded) {
                            clickListener.fragment.styleAddBuddyButton(button);
                            clickListener.fragment.relationStatus = BuddyManager.RelationStatus.UNAVAILABLE;
                        } else {
                            clickListener.fragment.showErrorStatus(R.string.np__string_service_opponent_profile_cancel_outgoing_add_buddy_failed_error_key);
                        }
                    }
                });
    }

}
