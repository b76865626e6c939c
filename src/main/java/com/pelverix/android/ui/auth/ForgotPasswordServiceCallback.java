/*
 * Receives the result of the password reset started by ForgotPasswordClickListener and updates the
 * same dialog, reached through the listener's dialog field. On success it hides progress, queues a
 * localized toast on the UI thread and dismisses the dialog. On failure it hides progress and
 * shows the server's message, or a localized fallback, in the dialog's error text, leaving the
 * dialog open.
 */
package com.pelverix.android.ui.auth;

import android.text.TextUtils;
import android.view.View;

import bolts.Task;
import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.ui.elements.ToastPresenter;

import java.util.concurrent.Callable;

final class ForgotPasswordServiceCallback implements SessionManager.ResetCallback {

  /* package */ final ForgotPasswordClickListener listener;
  
  /* package */ ForgotPasswordServiceCallback(ForgotPasswordClickListener listener) {
    this.listener = listener;
  }

  @Override
  public final void onSuccess() {
    Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_APPROVED");
    
    ForgotPasswordServiceCallback.this.listener.dialog.hideProgress();
    // The toast is posted through Task.UI_THREAD_EXECUTOR so it runs on the main thread;
    // dismissDialog below is called right after posting, without waiting for the toast.
    Task.call(new Callable<Object>() {
      @Override
      public Object call() {
    
        ToastPresenter.showWithTitle(ForgotPasswordServiceCallback.this.listener.dialog.getActivity(), ToastPresenter.ToastType.Unknown, null, 
                                     LocalizedStrings.getInstance().localize(ForgotPasswordServiceCallback.this.listener.dialog.getResources().getString(R.string.np__string_service_forgot_password_status_success_lable_key)));
        return null;
      }
    }, Task.UI_THREAD_EXECUTOR);
    
    ForgotPasswordServiceCallback.this.listener.dialog.dismissDialog();
  }

  @Override
  public final void onFailure(String errorMessage) {
    ForgotPasswordServiceCallback.this.listener.dialog.hideProgress();
    
    // A null or empty server message is replaced by the localized generic failure string, so the
    // error line is never left blank.
    if (TextUtils.isEmpty(errorMessage)) {
      errorMessage = LocalizedStrings.getInstance().localize(ForgotPasswordServiceCallback.this.listener.dialog.getResources().getString(R.string.np__string_service_forgot_password_status_failed));
    }
            
    Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_ENTERED_INVALID_EMAIL");
    
    ForgotPasswordServiceCallback.this.listener.dialog.errorText.setText(errorMessage);
    ForgotPasswordServiceCallback.this.listener.dialog.errorText.setVisibility(View.VISIBLE);
  }

}
