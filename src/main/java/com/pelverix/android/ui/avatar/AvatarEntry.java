/*
 * Gson fills id and url from the reply; a missing key leaves that getter returning null.
 */
package com.pelverix.android.ui.avatar;

import com.pelverix.android.open.NPGsonSerializable;

/**
 * One avatar of the user/list-avatars reply.
 */
final class AvatarEntry implements NPGsonSerializable {

    private String id;

    private String url;

    final String getId() {
        return id;
    }

    final String getUrl() {
        return url;
    }
}
