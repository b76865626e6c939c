package com.pelverix.android.ui.avatar;

import java.util.List;

/**
 * The user/list-avatars reply: {"avatars": [{"id": ..., "url": ...}, ...]}.
 */
final class AvatarList {

    private List<AvatarEntry> avatars;

    final Iterable<AvatarEntry> getAvatars() {
        return avatars;
    }
}
