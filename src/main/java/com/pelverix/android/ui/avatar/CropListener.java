package com.pelverix.android.ui.avatar;

import android.graphics.Bitmap;

import bolts.Task;
import com.pelverix.android.open.ui.crop.NPDialogFragmentCropImage;
import com.pelverix.android.ui.dialog.ImageSaver;

import java.util.concurrent.Callable;

/**
 * Used to listen to end of crop.
 */
final class CropListener implements NPDialogFragmentCropImage.OnImageCroppedListener {
    
    /** The crop task which started us */
    final CropCallable task;
    /**
     * Constructor.
     * 
     * @param task
     *          The parent task.
     */
    CropListener(final CropCallable task) {
        this.task = task;
    }

    public final void dismiss() {
        // Nothing to do
    }

    public final void cancel() {
        // Closing the crop dialog without a result is reported to the menu as a cancel.
        task.owner.notifyCancelled(false);
    }

    @Override
    public final void onImageCropped(final Bitmap bitmap) {
        // Saving and notifying run through Task.callInBackground. Unlike the listener notifications,
        // this call does not use Task.UI_THREAD_EXECUTOR.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public final Void call() {
                final AvatarEditMenu owner = task.owner;
                
                if (null == bitmap) {
                    // No cropped image, notify as if it was canceled
                    owner.notifyCancelled(true);
                    
                } else {
                    // Save the bitmap to the temp file
                    if (null == owner.tempFile) {
                        // A photo chosen from the gallery never created the temp file, so it is
                        // created here. After a capture, the crop overwrites the captured photo in
                        // the same file.
                        owner.tempFile = owner.createTempFile(owner.profile.getFormat());
                    }
                    // The profile supplies both the format and the quality, so they match the
                    // suffix chosen for the temp file.
                    ImageSaver.save(bitmap, owner.profile.getFormat(), owner.profile.quality, owner.tempFile);
                    
                    // Notify listener
                    if (null != owner.listener) {
                        // The listener receives the same file and bitmap that were just saved.
                        Task.call(new AvatarReadyCallable(owner, owner.tempFile, bitmap), Task.UI_THREAD_EXECUTOR);
                    }
                }
                
                return null;
            }
        });
    }
}
