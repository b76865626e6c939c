/*
 * A Gson-mapped user record. The @SerializedName annotations bind each private field to the
 * server's key; Gson fills the fields when it parses a reply, while the constructor serves code
 * that builds a Buddy directly. There are no setters, so no method changes a Buddy after it is
 * made.
 */
package com.pelverix.android.buddies;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the buddy lists carry it. The JSON keys here are the ones the server uses for every
 * user in the buddy replies: {"userId", "name", "imageUrl", "location"}, where location is a
 * lower-case country code such as "us".
 */
public final class Buddy {

    /**
     * The Java field can be renamed freely; only the key "userId" has to match the server.
     */
    @SerializedName("userId")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("imageUrl")
    private String imageUrl;

    @SerializedName("location")
    private String location;

    public Buddy(final String id, final String name, final String imageUrl, final String location) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.location = location;
    }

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
