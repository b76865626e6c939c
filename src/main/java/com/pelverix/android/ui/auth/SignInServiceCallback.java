/*
 * Handles the outcome of SessionManager.signIn for a SignInDialog. On success it changes the
 * progress label to a fetching-profile message and forces a ProfileManager refresh. When that
 * refresh ends, whether or not it succeeds, it notifies the dialog's SignInListener if one is set,
 * hides progress and dismisses the dialog. On failure it shows the server message, or a fallback
 * string, in the dialog's error text and hides progress, leaving the form open for another try.
 */
package com.pelverix.android.ui.auth;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.profile.ProfileManager;

final class SignInServiceCallback implements SessionManager.AuthCallback {
  
  /* package */ final SignInDialog dialog;

  /* package */ SignInServiceCallback(SignInDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onSuccess() {
    // Hiding and then reshowing progress changes its label from signing in to fetching the user.
    this.dialog.hideProgress();
    this.dialog.showProgress(R.string.np__string_service_signin_status_fetching_user_label_key);

    Analytics.logEvent("NPA_SIGN_IN_PROCESS_SUCCEED");
    ProfileManager.getInstance().refresh(true, new ProfileManager.ProfileCallback() {

      @Override
      public final void onSuccess() {
        if (  dialog.signInListener != null )
        {
                dialog.signInListener.onSignedIn();
        }
        
        dialog.hideProgress();
        dialog.dismissDialog();
      }

      @Override
      public final void onFailure() {
        // Handled the same as success: sign-in itself already succeeded, so the listener is still
        // told and the dialog closed even when the profile could not be loaded.
        if (  dialog.signInListener != null )
        {
                dialog.signInListener.onSignedIn();
        }
        
        dialog.hideProgress();
        dialog.dismissDialog();
      }
    });
  }

  @Override
  public final void onFailure(String errorMsg) {
    Analytics.logEvent("NPA_SIGN_IN_PROCESS_FAILED");
    
    // A null or empty message falls back to the generic sign-in-failed resource string.
    if (TextUtils.isEmpty(errorMsg)) {
      errorMsg = this.dialog.getResources().getString(R.string.np__string_service_signin_status_failed_label);
    }
    
    this.dialog.errorText.setText(errorMsg);
    this.dialog.errorText.setVisibility(View.VISIBLE);
    this.dialog.hideProgress();
  }

}
