/*
 * Handles the server's reply to removing a relation, which BuddyManager.removeBuddy sends after a
 * successful refresh. On success it invalidates the profile cache, drops the user from local state
 * according to the relation given at call time, and reports true. On failure it reports false and
 * changes nothing.
 */
package com.pelverix.android.buddies;

import com.pelverix.android.buddies.BuddyManager.RelationStatus;
import com.pelverix.android.buddies.BuddyManager.ResultCallback;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.ProfileManager;

final class UnbuddyCallback extends ResponseCallback {
    
    final BuddyManager buddyManager;
    
    private final String buddyId;
    /**
     * The relation the caller passed to removeBuddy, not re-read when the reply arrives; it
     * decides whether the outgoing set, the buddy list or the incoming list is edited.
     */
    private final RelationStatus status;
    private final ResultCallback callback;

    
    UnbuddyCallback(final BuddyManager buddyManager, final String buddyId, final RelationStatus relation, final ResultCallback callback) {
        this.buddyManager = buddyManager;
        this.buddyId = buddyId;
        this.status = relation;
        this.callback = callback;
    }
    
    @Override
    public void onSuccess(ApiResponse res) {
        NPLog.d(new StringBuilder("unbuddy request to user - ").append(this.buddyId).append(" send successfully.").toString());
        
        ProfileManager.getInstance().invalidate();
        
        // update the current buddy map
        BuddyManager.removeBuddyEntry(buddyManager, this.buddyId, this.status);
        
        if (this.callback != null) {
            this.callback.onResult(true);
        }
    }
    
    @Override
    public void onFailure(Throwable e, String errorData, Integer statusCode) {
        NPLog.d(new StringBuilder("Failed to send unbuddy request to user - ").append(this.buddyId).append(".").toString());
        if (this.callback != null) {
            this.callback.onResult(false);
        }
    }
}
