package com.pelverix.android.ui.avatar;

import android.net.Uri;

import com.pelverix.android.open.ui.crop.NPCrop;

import java.util.concurrent.Callable;

/**
 * Used to initiate the crop of a given image.
 */
final class CropCallable implements Callable<Void> {
    
    /** The avatar menu which started the crop */
    final AvatarEditMenu owner;
    /** Pointer to the image we wish to crop, if any */
    private final Uri uri;
    
    /**
     * Constructor.
     * 
     * @param avatarEditMenu
     *          The avatar menu which executed us.
     * @param imageUri
     *          The image we wish to crop.
     */
    CropCallable(final AvatarEditMenu avatarEditMenu, final Uri imageUri) {
        this.owner = avatarEditMenu;
        this.uri = imageUri;
    }

    @Override
    public final Void call() {
        // The crop is square. The listener gets this task so it can reach the owner menu to save
        // the result or report a cancel.
        new NPCrop(owner.fragmentManager, uri).asSquare().start(new CropListener(CropCallable.this));
        return null;
    }
}
