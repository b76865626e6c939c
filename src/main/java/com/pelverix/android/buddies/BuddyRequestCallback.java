/*
 * Handles the server's reply to sending a buddy request, which BuddyManager.requestBuddy sends
 * once a refresh has succeeded. On success it recomputes the relation from the manager's state and
 * passes it to updateAfterRequest, then invalidates the profile cache and reports true. Failure
 * leaves local state untouched and reports false.
 */
package com.pelverix.android.buddies;

import com.pelverix.android.buddies.BuddyManager.RelationStatus;
import com.pelverix.android.buddies.BuddyManager.ResultCallback;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.ProfileManager;

final class BuddyRequestCallback extends ResponseCallback {

    final BuddyManager buddyManager;
    
    private final String buddyId;
    private final ResultCallback callback;
    
    BuddyRequestCallback(final BuddyManager buddyManager, final String buddyId, final ResultCallback callback) {
        this.buddyManager = buddyManager;
        this.buddyId = buddyId;
        this.callback = callback;
    }
    
    @Override
    public void onSuccess(ApiResponse res) {
        NPLog.d(new StringBuilder("Buddy request to user - ").append(this.buddyId).append(" send successfully.").toString());
        
        // A user with no recorded relation (UNAVAILABLE) is added to the outgoing set if that set
        // already exists. An approved or outgoing relation changes nothing.
        final RelationStatus currentStatus = BuddyManager.getRelationStatus(this.buddyId, buddyManager.buddyData, buddyManager.outgoingRequests);
        BuddyManager.updateAfterRequest(this.buddyManager, this.buddyId, currentStatus);
        
        ProfileManager.getInstance().invalidate();
                
        if (this.callback != null) {
            this.callback.onResult(true);
        }
    }
    
    @Override
    public void onFailure(Throwable e, String errorData, Integer statusCode) {
        NPLog.d(new StringBuilder("Failed to send buddy request to user - ").append(this.buddyId).append(".").toString());
        if (this.callback != null) {
            this.callback.onResult(false);
        }
    }

}
