/*
 * Validates the email typed into a ForgotPasswordDialog when its submit button is pressed and, if
 * it passes, starts a password reset through SessionManager. It reads and writes the dialog's
 * package-visible emailField and errorText directly, so it must only be attached after the
 * dialog's views are inflated. A valid email shows the dialog's progress indicator and passes the
 * reset request a ForgotPasswordServiceCallback wrapping this listener. That callback reaches back
 * through this listener's dialog field to update the same dialog.
 */
package com.pelverix.android.ui.auth;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.ui.dialog.EmailValidator;

final class ForgotPasswordClickListener implements View.OnClickListener {
  
  /* package */ final ForgotPasswordDialog dialog;
  
  /* package */ ForgotPasswordClickListener(ForgotPasswordDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    // Trimming means an entry of only spaces counts as empty, so it gets the empty-email message
    // rather than the invalid-email one.
    String enteredEmail = this.dialog.emailField.getText().toString().trim();
    if (TextUtils.isEmpty(enteredEmail)) {
      Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_INVALID_EMAIL");

      this.dialog.errorText.setText(LocalizedStrings.getInstance().localize(dialog.getResources().getString(R.string.np__string_service_registration_error_empty_email)));
      this.dialog.errorText.setVisibility(View.VISIBLE);
      this.dialog.emailField.requestFocus();
      
      return;
    }
    
    // Both failures log the same analytics event and differ only in message. Each returns before
    // any request is made, leaving the error visible and focus on the email field.
    if (!EmailValidator.isValid(enteredEmail)) {
      Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_INVALID_EMAIL");
      
      this.dialog.errorText.setText(LocalizedStrings.getInstance().localize(dialog.getResources().getString(R.string.np__string_service_registration_error_invalid_email)));
      this.dialog.errorText.setVisibility(View.VISIBLE);
      this.dialog.emailField.requestFocus();
      
      return;
    }
    
    Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_VALID_EMAIL");
    
    // show progress indicator
    this.dialog.showProgress(R.string.np__string_service_forgot_password_status_reset);
    // The callback keeps this listener, and through it the dialog, so the result can hide
    // progress, show an error or dismiss the dialog.
    SessionManager.getInstance().resetPassword(enteredEmail, new ForgotPasswordServiceCallback(this));
  }
  
}
