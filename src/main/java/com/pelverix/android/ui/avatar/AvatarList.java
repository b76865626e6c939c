/*
 * Gson target of the avatar list reply; getAvatars returns a fresh empty list when the field ended
 * up null, so callers can iterate without checking.
 */
package com.pelverix.android.ui.avatar;

import com.pelverix.android.open.NPGsonSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of user/list-avatars: {"avatars": [{"id": ..., "url": ...}, ...]}.
 */
final class AvatarList implements NPGsonSerializable {

    private List<AvatarEntry> avatars = new ArrayList<AvatarEntry>();

    /**
     * Empty when the reply has no list.
     */
    final Iterable<AvatarEntry> getAvatars() {
        return null == avatars ? new ArrayList<AvatarEntry>() : avatars;
    }
}
