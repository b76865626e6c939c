/*
 * Handles the server's reply to approving a buddy request, which BuddyManager.approveBuddy sends
 * only after a successful refresh. On success it reads the user's relation from the manager's
 * current buddy data and outgoing set, and updateAfterRequest changes local state to match. It
 * then invalidates the profile cache and reports true. On failure it only logs and reports false.
 */
package com.pelverix.android.buddies;

import com.pelverix.android.buddies.BuddyManager.RelationStatus;
import com.pelverix.android.buddies.BuddyManager.ResultCallback;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.ProfileManager;

final class ApproveBuddyCallback extends ResponseCallback {
    
    final BuddyManager buddyManager;
    
    private final String buddyId;
    private final ResultCallback callback;
    
    ApproveBuddyCallback(final BuddyManager buddyManager, final String buddyId, final ResultCallback callback) {
        this.buddyManager = buddyManager;
        this.buddyId = buddyId;
        this.callback = callback;
    }
    
    @Override
    public void onSuccess(ApiResponse res) {
        NPLog.d(new StringBuilder("approve buddy request of user - ").append(this.buddyId).append(" send successfully.").toString());
        
        // The status is read when the reply arrives. For a pending incoming request,
        // updateAfterRequest moves the user from the incoming list to the front of the buddy list.
        final RelationStatus currentStatus = BuddyManager.getRelationStatus(this.buddyId, buddyManager.buddyData, buddyManager.outgoingRequests);
        BuddyManager.updateAfterRequest(this.buddyManager, this.buddyId, currentStatus);
        
        ProfileManager.getInstance().invalidate();
        
        
        if (this.callback != null) {
            this.callback.onResult(true);
        }
    }
    
    @Override
    public void onFailure(Throwable e, String errorData, Integer statusCode) {
        NPLog.d(new StringBuilder("Failed to send approve buddy request of user - ").append(this.buddyId).append(".").toString());
        if (this.callback != null) {
            this.callback.onResult(false);
        }
    }

}
