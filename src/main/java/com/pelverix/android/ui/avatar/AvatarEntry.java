package com.pelverix.android.ui.avatar;

/**
 * One avatar the server offers: its id (sent back as the chosen avatar) and its picture.
 */
final class AvatarEntry {

    private String id;
    private String url;

    final String getId() {
        return id;
    }

    final String getUrl() {
        return url;
    }
}
