/*
 * Gson target for one request entry; getUser is null when the entry lacks "user", and
 * BuddyData.findIncomingRequest skips such entries.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

/**
 * A pending buddy request: {"user": Buddy}, the other side of the request.
 */
public final class BuddyRequest {

    @SerializedName("user")
    private Buddy user;

    public Buddy getUser() {
        return this.user;
    }
}
