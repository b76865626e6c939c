/*
 * Gson target for a buddy list reply; getBuddies returns null when the reply has no "buddies" key.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of buddy/list-buddies and buddy/list-buddies-user: {"buddies": [Buddy]}.
 */
final class BuddyListResponse {

    @SerializedName("buddies")
    private List<Buddy> buddies;

    public List<Buddy> getBuddies() {
        return this.buddies;
    }
}
