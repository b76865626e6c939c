package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

/**
 * One user found by user/search, with the same keys as Buddy.
 */
public final class UserSearchResult {

    @SerializedName("userId")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("imageUrl")
    private String imageUrl;

    @SerializedName("location")
    private String location;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLocation() {
        return this.location;
    }
}
