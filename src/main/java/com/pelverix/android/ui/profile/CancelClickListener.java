/*
 * Handles the back button of the profile edit dialog. It logs a cancel event and closes the dialog
 * at once when the form matches the saved profile. Otherwise it shows an alert that offers to save
 * or to leave.
 */
package com.pelverix.android.ui.profile;

import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;

final class CancelClickListener implements View.OnClickListener {
	final UserProfileEditDialog dialog;

	CancelClickListener(UserProfileEditDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		Analytics.logEvent("NPA_EDIT_USER_PROFILE_CANCELLED");

		// hasUnsavedChanges returns false when reading the form throws, so a failure there closes
		// the dialog without asking.
		if (this.dialog.hasUnsavedChanges()) {
			this.dialog.showLeaveWithoutSaveAlert(
					R.string.np__string_service_profile_edit_leave_without_save_alert_lable_key,
					R.string.np__string_service_profile_edit_leave_without_save_alert_persist_lable_key,
					R.string.np__string_service_profile_edit_leave_without_save_alert_leave_lable_key,
					new View.OnClickListener() {							
						@Override
						public void onClick(View v) {
							// The persist choice saves instead of returning to the form, and
							// saveChanges closes the dialog only after the update succeeds.
							CancelClickListener.this.dialog.saveChanges();
						}
					},
					
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CancelClickListener.this.dialog.dismissDialog();
						}
					}
			);
		} else {
			this.dialog.dismissDialog();
		}
	}
}
