/*
 * Opens the right profile dialog for a user id. A null id, or the id of the current profile, shows
 * ProfileFragment, first going through the sign-up dialog when no session is logged in. Any other
 * id is loaded through ProfileManager and shown as an OpponentProfileFragment once the data
 * arrives. The optional callback reports true when a dialog has been shown and false when the
 * profile load fails.
 */
package com.pelverix.android.ui.profile;

import android.support.v4.app.FragmentManager;

import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.auth.SignUpDialogs;

public final class ProfileDialogs {
    public interface ProfileResultCallback {
        void onResult(boolean success);
    }
    
    public static void showUserProfile(final String userId, final FragmentManager fragmentManager, final ProfileResultCallback callback) {
        // Null is tested first, so equals never runs on a null id, and null always selects the
        // own-profile branch.
        if ((userId == null) || (userId.equals(ProfileManager.getInstance().getCurrentProfile().profileData.userId))) {
            // Show current player's profile
            SessionManager.load();
            if (SessionManager.isLoggedIn()) {
                new ProfileFragment().show(fragmentManager, "NPDialogFragmentMyProfile");
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                // In this branch the callback runs only from onDone, so the caller gets no result
                // until the sign-up listener fires.
                SignUpDialogs.showSignUp(SignUpDialogs.DialogType.EDIT_PROFILE, fragmentManager, new SignUpDialogs.SignUpListener() {
                    @Override
                    public void onDone() {
                        new ProfileFragment().show(fragmentManager, "NPDialogFragmentMyProfile");
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                });
            }
        } else {
            // Show opponent's profile
            ProfileManager.getInstance().loadProfile(userId, new ProfileManager.LoadCallback() {
                @Override
                public void onProfileLoaded(NPUserProfile.ProfileData profile) {
                    // The two branches use different fragment tags, one for the own profile and
                    // one for an opponent's.
                    new OpponentProfileFragment(profile).show(fragmentManager, "NPDialogFragmentUserProfile");
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }

                @Override
                public void onFailure() {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });    
        }
    }

    /**
     * Passing null selects the own-profile branch, and with no callback nobody is told the
     * outcome.
     */
    public static void showCurrentUserProfile(FragmentManager fragmentManager) {
        showUserProfile(null, fragmentManager, null);
    }
}
