/*
 * Gson target for a search reply; each entry maps as a Buddy, and getUsers is null when the
 * "users" key is absent.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of user/search: {"users": [Buddy]}.
 */
final class UserSearchResponse {

    @SerializedName("users")
    private List<Buddy> users;

    public List<Buddy> getUsers() {
        return this.users;
    }
}
