/*
 * Shows the sign-up dialog for a given reason and forwards its dismissal to an optional caller
 * listener.
 */
package com.pelverix.android.ui.auth;

import android.support.v4.app.FragmentManager;

public final class SignUpDialogs {
    public enum DialogType {
        DEFAULT,
        ADD_BUDDY,
        MESSAGE_BUDDY,
        CHALLENGE_BUDDY,
        LIKE,
        FLAG,
        EDIT_PROFILE,
        SHARE_MOMENTS,
        POST,
        CHANGE_SETTINGS,
        ASYNC_CHALLENGE,
    }
    
    public static interface SignUpListener {
        public void onDone();
    }

    /**
     * A null listener is allowed; the dismissal is then ignored. Each call creates a new
     * SignUpDialog under the same fragment tag.
     */
    public static void showSignUp(DialogType type, FragmentManager fm, final SignUpListener listener) {
        final String TAG = "NPDialogFragmentRegistrationSignUp";
        SignUpDialog d = new SignUpDialog();
        d.showForType(fm, TAG, type,
                new SignUpDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        if (listener != null) {
                            listener.onDone();
                        }
                    }
                });
    }
}
