/*
 * Gson target shared by the incoming and sent request replies, both keyed "requests"; getRequests
 * is null when that key is absent.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of buddy/list-incoming-requests and buddy/list-sent-requests: {"requests": [BuddyRequest]}.
 */
final class BuddyRequestsResponse {

    @SerializedName("requests")
    private List<BuddyRequest> requests;

    public List<BuddyRequest> getRequests() {
        return this.requests;
    }
}
