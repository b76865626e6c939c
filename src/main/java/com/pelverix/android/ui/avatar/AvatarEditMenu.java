package com.pelverix.android.ui.avatar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import bolts.Task;
import com.pelverix.android.NextpeerExternalActivitiesManager;
import com.pelverix.android.R;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.ui.auth.Avatar;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Hold the menu that is displayed with the edit avatar (where edit either means take photo, select, etc...).
 */
public final class AvatarEditMenu {

    /**
     * Interface used to indicate the result of the avatar selection.
     */
    public static interface Listener {

        /**
         * Indicates that the selection procedure was cancelled.
         */
        void onCancel();

        /**
         * Indicates that an avatar was chosen.
         * 
         * @param avatarModel
         *            Describes some web based avatar.
         */
        void onAvatarChosen(final Avatar avatarModel);

        /**
         * Indicates that an image was chosen and saved locally.
         * 
         * @param file
         *            Pointer to the avatar file.
         * @param bitmap
         *            The avatar icon to display right now.
         */
        void onAvatarReady(final File file, final Bitmap bitmap);
    }

    /** Activity to be used as parent in the menu setup */
    private final Activity activity;

    /** Holds the listener that will be informed re the avatar selection */
    final Listener listener;

    /** The current active profile */
    final NPUserProfile.ProfileOptions profile;

    /** Temp file used to save the avatar */
    File tempFile = null;

    /** Used to build dialogs */
    final FragmentManager fragmentManager;

    /**
     * Default constructor.
     * 
     * @param activity
     *            Used to extract resources from.
     */
    public AvatarEditMenu(final Activity activity, final FragmentManager fragmentManager, final NPUserProfile.ProfileOptions profile, final Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.profile = profile;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Populate the menu. Here we use the activity to determine if the device can support the "take photo" or "select photo" intents, and add the suitable options. If there are no such
     * options or we want to offer some custom avatar then we activate the avatar picker.
     * 
     * @param menu
     *            The context menu to populate.
     */
    public final void populateMenu(final ContextMenu menu) {
        // Some feature vars
        final LocalizedStrings localizedStrings = LocalizedStrings.getInstance();
        // Both checks decide which items are added. The click handlers check again at click time
        // and treat an unresolvable intent as a cancel.
        final boolean canTakePhoto = isIntentResolvable(createCaptureIntent());
        // From API 19 createPickIntent returns null without storage permission. That makes this
        // false and hides the select option.
        final boolean canSelectPhoto = isIntentResolvable(createPickIntent(activity));

        if (canTakePhoto) {
            // Ids 100, 200 and 300 with orders 0, 1 and 2 keep the items as take photo, select
            // photo, then choose avatar.
            menu.add(
                    0, 
                    100, 
                    0, 
                    localizedStrings.localize(activity.getResources().getString(R.string.np__string_service_profile_edit_option_take_photo_key)))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        public final boolean onMenuItemClick(final MenuItem item) {
                            final Intent intent = createCaptureIntent();
                            if (isIntentResolvable(intent)) {
                                // The temp file is created once per menu and reused by later
                                // captures and by the crop result.
                                if (null == tempFile) {
                                    tempFile = createTempFile(profile.getFormat());
                                }                                

                                // If the temp file could not be created, the camera is not
                                // started and the listener hears a cancel.
                                if (null != tempFile) {
                                    // Assign the temp file
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                                    
                                    // Request code 101 is used for taking a photo
                                    NextpeerExternalActivitiesManager.getInstance().startActivityForResult(activity, intent, 101, new NextpeerExternalActivitiesManager.OnActivityResultListener() {
                                        
                                        @Override
                                        public void onActivityResult(final int resultCode, final Intent data) {
                                            // The image is read from the temp file passed as
                                            // EXTRA_OUTPUT, not from the returned data, so success
                                            // also requires that file to exist.
                                            if (Activity.RESULT_OK == resultCode && null != tempFile && tempFile.exists()) {
                                                // A file is selected, activate cropping flow
                                                final Uri imageUri = Uri.fromFile(tempFile);
                                                
                                                if (null == imageUri) {
                                                    // Treat failures as cancel
                                                    notifyCancelled(true);
                                                    
                                                } else {
                                                    // Start the crop flow
                                                    Task.call(new CropCallable(AvatarEditMenu.this, imageUri), Task.UI_THREAD_EXECUTOR);
                                                }
                                                
                                            } else {
                                                // Capture failed
                                                notifyCancelled(true);
                                            }
                                        }
                                    });
                                } else {
                                    notifyCancelled(true);
                                }
                                
                            } else {
                                // No such intent (though there should be, as it was checked when building the menu), notify canceled
                                notifyCancelled(true);
                            }
                            // Returning false leaves the click unconsumed, so other item handling
                            // for the menu still runs.
                            return false;
                        }
                    });
        }
        if (canSelectPhoto) {
            menu.add(
                    0, 
                    200, 
                    1, 
                    localizedStrings.localize(activity.getResources().getString(R.string.np__string_service_profile_edit_option_select_photo_key)))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        public final boolean onMenuItemClick(final MenuItem item) {
                            // Create intent
                            final Intent intent = createPickIntent(activity);
                            if (isIntentResolvable(intent)) {
                                // Request code 100 is used for selecting a photo
                                NextpeerExternalActivitiesManager.getInstance().startActivityForResult(activity, intent, 100, new NextpeerExternalActivitiesManager.OnActivityResultListener() {
                                    
                                    @Override
                                    public final void onActivityResult(final int resultCode, final Intent data) {
                                        // Extract file path from data
                                        final Uri imageUri = (Activity.RESULT_OK == resultCode && null != data) ? data.getData() : null;

                                        if (null != imageUri) {
                                            if (null == imageUri) {
                                                // Treat failures as cancel
                                                notifyCancelled(true);
                                                
                                            } else {
                                                // Start the crop flow
                                                Task.call(new CropCallable(AvatarEditMenu.this, imageUri), Task.UI_THREAD_EXECUTOR);
                                            }
                                            
                                        } else {
                                            // Selection failed
                                            notifyCancelled(true);
                                        }
                                    }
                                });

                            } else {
                                // No such intent (though there should be, as it was checked when building the menu), notify canceled
                                notifyCancelled(true);
                            }
                            return false;
                        }
                    });
        }

        // With neither photo option available, no menu item is added and the avatar picker opens
        // at once.
        if (!canTakePhoto && !canSelectPhoto) {
            // If there are no options then just activate the avatar picker
            showAvatarPicker();

        } else {
            // Show to options and avatar select
            menu.add(
                    0, 
                    300, 
                    2, 
                    localizedStrings.localize(activity.getResources().getString(R.string.np__string_service_profile_edit_option_select_avatar_key)))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        public final boolean onMenuItemClick(final MenuItem item) {
                            showAvatarPicker();
                            return false;
                        }
                    });
        }
    }

    /**
     * Used to notify on avatar selection canceled. The listener is always notified through the executor.
     * 
     * @param sync
     *            Unused.
     */
    final void notifyCancelled(final boolean sync) {
        // Without a listener the cancel is dropped. The sync flag is ignored, and every cancel is
        // posted the same way.
        if (null != listener) {
            Task.call(new Callable<Void>() {
                
                @Override
                public final Void call() {
                    listener.onCancel();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Checks if an intent is supported.
     * 
     * @param intent
     *            Pointer to the intent.
     * @return True if the device supports such intent.
     */
    private boolean isIntentResolvable(final Intent intent) {
        // A null intent, which createPickIntent returns without permission, counts as not
        // resolvable.
        return (null != intent) && (null != intent.resolveActivity(activity.getPackageManager()));
    }

    /**
     * @return An intent that will capture an image.
     */
    private static Intent createCaptureIntent() {
        // Check if we can take photos
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /**
     * Build an intent to be used to pick an image from the local repository.
     * 
     * @return The intent, or null if there is no permission to access the external storage.
     */
    private static Intent createPickIntent(final Activity activity) {
        // Below API 19, GET_CONTENT is used with no permission check. From 19, ACTION_PICK on
        // external images needs read or write storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            return intent;

        } else {
            // Check permission to read
            if (hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) || hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                return intent;

            } else {
                return null;
            }
        }
    }

    /**
     * Checks if we have a given permission.
     * 
     * @param activity
     *            Used to extract the current package name.
     * @param permission
     *            The permission we wish to check.
     * @return True if we have the given permission.
     */
    private static boolean hasPermission(final Activity activity, final String permission) {
        // A null activity counts as not granted.
        return (null != activity) && (PackageManager.PERMISSION_GRANTED == activity.getPackageManager().checkPermission(permission, activity.getPackageName()));
    }

    /**
     * Opens the avatar picker dialog.
     */
    private void showAvatarPicker() {
        final AvatarSelectDialog avatarSelect = new AvatarSelectDialog();
        avatarSelect.setListener(new AvatarSelectDialog.SelectListener() {

            @Override
            public void onAvatarSelected(final Avatar avatar) {
                // A null avatar from the dialog is reported as a cancel.
                if (null != avatar) {
                    if (null != listener) {
                        Task.call(new Callable<Void>() {

                            @Override
                            public final Void call() {
                                listener.onAvatarChosen(avatar);
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
                    }
                } else {
                    // Selection canceled
                    notifyCancelled(true);
                }
            }
        });

        // Show the dialog
        avatarSelect.show(fragmentManager, "NPDialogFragmentSelectAvatar");
    }

    /**
     * Creates a temporary file that will be used to save the avatar.
     * 
     * @param compressFormat
     *            The format we use for compression.
     * @return Pointer to a newly created temp file, or null if it could not be created.
     */
    final File createTempFile(final Bitmap.CompressFormat compressFormat) {
        // First save it to cache
        final File cacheDir = activity.getCacheDir();
        try {
            // Create the temp file
            final File tempFile = File.createTempFile("npa", compressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".jpeg", cacheDir);
            // Make sure we delete it in the end
            tempFile.deleteOnExit();
            // ownerOnly is false, so the file is writable by all users. The camera app runs as
            // another app and must write the photo here.
            tempFile.setWritable(true, false);
            
            return tempFile;

        } catch (final IOException ioe) {
            NPLog.e("Failed to create temp file for avatar chose with error: " + ioe);
            
            // Callers check for null. A null result means no capture starts.
            return null;
        }
    }
}
