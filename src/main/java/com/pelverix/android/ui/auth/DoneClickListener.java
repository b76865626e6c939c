/*
 * Handles the Done button of the name-and-photo dialog. It reads the typed name, uses the dialog's
 * default name when the field is blank, and validates the result. It then sends the name, together
 * with the dialog's chosen photo file or avatar, to ProfileManager while a progress dialog is
 * shown. The update callback closes the dialog on success, or shows an error and leaves it open on
 * failure.
 */
package com.pelverix.android.ui.auth;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.util.Validator;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;

final class DoneClickListener implements View.OnClickListener {
    final NameAndPhotoDialog dialog;
    
    DoneClickListener(NameAndPhotoDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        Analytics.logEvent("NPA_REPORT_NAME_AND_PHOTO_DONE_PRESSED");
        NPUserProfile.ProfileData newProfile = ProfileManager.getInstance().getCurrentProfile().profileData;
        String newName = dialog.nameInput.getText().toString().trim();
        // Trimming first means a name made only of spaces counts as empty and is replaced by the
        // default name.
        if (TextUtils.isEmpty(newName)) {
            newName = dialog.defaultName;
        }
        // An invalid name stops here, before any progress dialog appears or any update starts.
        if (!Validator.isValidName(newName)) {
            dialog.showMessage(R.string.np__string_service_signup_error_name_is_too_long_key);
            return;
        }
        
        newProfile.name = newName;
        
        dialog.showProgress(R.string.np__string_service_signup_status_updating_user_lable_key);
        
        ProfileManager.getInstance().updateProfile(newProfile, dialog.photoFile, dialog.avatar, new ProfileManager.UpdateCallback() {
            
            @Override
            public void onSuccess(NPUserProfile.ProfileData profileData) {
                dialog.hideProgress();
                dialog.dismissDialog();
            }
            
            @Override
            public void onFailure() {
                dialog.hideProgress();
                dialog.showMessage(R.string.np__string_service_signup_status_updating_user_failed_lable_key);
            }
        });
    }
}
