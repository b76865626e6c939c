package com.pelverix.android.ui.avatar;

import android.graphics.Bitmap;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Used to notify that an avatar is ready.
 */
final class AvatarReadyCallable implements Callable<Void> {
    
    /** The avatar menu whose listener is notified */
    final AvatarEditMenu owner;
    
    /** Pointer to the file we saved */
    private final File file;
    
    /** Pointer to the bitmap we saved */
    private final Bitmap bitmap;
    
    /**
     * Constructor.
     * 
     * @param owner
     *          The owner.
     * @param file
     *          The file.
     * @param bitmap
     *          The bitmap.
     */
    AvatarReadyCallable(final AvatarEditMenu owner, final File file, final Bitmap bitmap) {
        this.owner = owner;
        this.file = file;
        this.bitmap = bitmap;
    }

    @Override
    public final Void call() {
        // The listener is not checked here. CropListener only posts this callable when the owner's
        // listener is non-null.
        owner.listener.onAvatarReady(file, bitmap);
        return null;
    }
}
