/*
 * Full-screen dialog fragment where the player enters an email to request a password reset.
 * onCreate applies the no-title full-screen style. onCreateView then inflates the layout, fills in
 * localized labels, optionally prefills the email, and wires the submit button to
 * ForgotPasswordClickListener and the back button to dismissal. The emailField and errorText
 * fields are package-visible because that listener and ForgotPasswordServiceCallback read and
 * write them; they stay null until onCreateView runs.
 */
package com.pelverix.android.ui.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

/**
 * The {@link ForgotPasswordDialog} presents a dialog for the player to input his
 * email to reset his password.
 */
public final class ForgotPasswordDialog extends BaseDialogFragment {

  private TextView titleText;
  /**
   * Package-visible so ForgotPasswordClickListener can read the entered address.
   */
  EditText emailField;
  /**
   * Package-visible so the click listener and the service callback can show validation or server
   * errors here.
   */
  TextView errorText;
  private ImageButton backButton;
  private Button submitButton;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The style is set in onCreate, before the dialog and its view are built, so the full-screen
    // no-title theme applies when they are created.
    this.setStyle(BaseDialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.np__dialog_forgot_password, container, false);
    
    TextView textView = (TextView)result.findViewById(R.id.np__credentials_forgot_password_action_bar_title);
    // The action-bar title uses the resource string as is, while the other labels pass through
    // LocalizedStrings.localize.
    textView.setText(getResources().getString(R.string.np__credentials_forgot_password));
    
    this.titleText = (TextView)result.findViewById(R.id.np__credentials_email_form_title);
    this.titleText.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_forgot_password_description_key)));
    
    this.errorText = (TextView)result.findViewById(R.id.np__credentials_email_form_error);
    
    this.emailField = (EditText)result.findViewById(R.id.np__credentials_email_form_email_text_box);
    this.emailField.setHint(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_forgot_password_edit_text_key)));
    
    // Only a non-empty prefill is written, so null or an empty string leaves the field blank with
    // just the hint showing.
    if (!TextUtils.isEmpty(this.prefillEmail)) {
      this.emailField.setText(prefillEmail);
    }
    
    this.submitButton = (Button)result.findViewById(R.id.np__credentials_email_form_action_button);
    this.submitButton.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_forgot_password_button_key)));
    
    this.submitButton.setOnClickListener(new ForgotPasswordClickListener(this));
    
    this.backButton = (ImageButton)result.findViewById(R.id.np__credentials_forgot_password_back_button);
    this.backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_CANCELLED");
        dismissDialog();
      }
    });
    
    // Opens the keyboard on the email field so the player can type at once.
    this.showSoftInput(emailField);
    
    // The inflated layout is passed to BaseDialogFragment.onCreateView as its container, and
    // whatever that returns becomes the dialog's view.
    return super.onCreateView(inflater, (ViewGroup) result, savedInstanceState);
  }

  @Override
  public final void dismissDialog() {
    this.dismiss();
  }

  /**
   * Set through setPrefillEmail and read only in onCreateView, so it must be set before the view
   * is created to have any effect.
   */
  private String prefillEmail;

  public final void setPrefillEmail(String email) {
    this.prefillEmail = email;
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    
    // Logged on every resume, so returning to the app while the dialog is open counts as another
    // display.
    Analytics.logEvent("NPA_REPORT_FORGOT_PASSWORD_DISPLAYED");
  }
}
