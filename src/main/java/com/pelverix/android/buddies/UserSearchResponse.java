package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of user/search: {"users": [UserSearchResult]}.
 */
final class UserSearchResponse {

    @SerializedName("users")
    private List<UserSearchResult> users;

    public List<UserSearchResult> getUsers() {
        return this.users;
    }
}
