/*
 * Full-screen sign-in form that validates an email and password and passes them to
 * SessionManager.signIn. Callers use showSignIn to record why sign-in is needed and an optional
 * SignInListener before the fragment is shown. onCreateView turns that reason into the title
 * through titleFor, taking it from saved state after recreation. SignInServiceCallback reports the
 * outcome through the package-visible errorText and signInListener fields and dismisses the form
 * once the profile refresh ends. The form can also open ForgotPasswordDialog, carrying over the
 * typed email, and a privacy policy dialog as a child fragment.
 */
package com.pelverix.android.ui.auth;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.ui.dialog.BaseDialogFragment;
import com.pelverix.android.ui.dialog.EmailValidator;
import com.pelverix.android.ui.privacy.PrivacyPolicyDialog;

/**
 * This fragment presents the account sign in form to the player.
 */
public final class SignInDialog extends BaseDialogFragment {

  private EditText emailField;
  private EditText passwordField;
  private NPButton signInButton;
  private Button forgotPasswordButton;
  private TextView titleText;
  /**
   * Package-visible so SignInServiceCallback can show the server's failure message here.
   */
  TextView errorText;
  private ImageButton backButton;
  private TextView privacyLink;
  /**
   * Picks the title through titleFor; it is set by showSignIn and restored from the
   * PAGE_TITLE_PREFIX key of the saved state.
   */
  private SignUpDialogs.DialogType reason;
  private String prefillEmail;
  
  // Listeners
  public interface SignInListener
  {
	  void onSignedIn();
  }
  /**
   * Set by showSignIn and may be null; SignInServiceCallback checks for null before calling it.
   */
  SignInListener signInListener;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.np__dialog_registration_signin, container, false);

    // After recreation, the saved reason replaces whatever the field holds; on first creation the
    // value set by showSignIn is used.
    if (savedInstanceState != null && savedInstanceState.containsKey("PAGE_TITLE_PREFIX")) {
      this.reason = (SignUpDialogs.DialogType) savedInstanceState.getSerializable("PAGE_TITLE_PREFIX");
    }

    this.titleText = (TextView)result.findViewById(R.id.np__credentials_email_password_form_title);
    
    // reason must not be null here, because titleFor switches on it and switching on a null enum
    // throws NullPointerException.
    final int titleLabel = titleFor(reason);
    titleText.setText(LocalizedStrings.getInstance().localize(getResources().getString(titleLabel)));
    
    this.errorText = (TextView)result.findViewById(R.id.np__credentials_email_password_form_error);
    // INVISIBLE rather than GONE keeps the error line's space, so the form does not shift when an
    // error appears.
    this.errorText.setVisibility(View.INVISIBLE);
    
    this.emailField = (EditText)result.findViewById(R.id.np__credentials_email_password_form_email_text_box);
    this.emailField.setHint(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_signin_text_email_key)));
    
    // Check if we should prefill the email edit text
    if (!TextUtils.isEmpty(this.prefillEmail)) {
      this.emailField.setText(this.prefillEmail);
    }
    
    this.passwordField = (EditText)result.findViewById(R.id.np__credentials_email_password_form_password_text_box);
    this.passwordField.setHint(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_signin_text_password_key)));
    
    this.signInButton = (NPButton)result.findViewById(R.id.np__credentials_email_password_form_action_button);
    this.signInButton.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_signin_button_key)));
    
    this.signInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("NPA_SIGN_IN_BUTTON_PRESSED");
        Analytics.logEvent("NPA_SIGN_IN_PROCESS_STARTED");
        // The email is trimmed but the password is not, so leading or trailing spaces in a
        // password are sent exactly as typed.
        String email = emailField.getText().toString().trim();
        String passwordString = passwordField.getText().toString();

        // Checks run in order: empty email, then malformed email, then empty password. The first
        // failure shows its message, focuses the field at fault and returns, so only one error
        // shows at a time. For example, an empty email with an empty password reports only the
        // email.
        if (TextUtils.isEmpty(email)) {
          Analytics.logEvent("NPA_SIGN_IN_PROCESS_FAILED");
          errorText.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_registration_error_empty_email)));
          errorText.setVisibility(View.VISIBLE);
          emailField.requestFocus();
          
          return;
        }

        if (!EmailValidator.isValid(email)) {
          Analytics.logEvent("NPA_SIGN_IN_PROCESS_FAILED");
          errorText.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_registration_error_invalid_email)));
          errorText.setVisibility(View.VISIBLE);
          emailField.requestFocus();
          
          return;
        }

        // Only emptiness is checked here; a password made of spaces passes and is left for the
        // server to judge.
        if (TextUtils.isEmpty(passwordString)) {
          Analytics.logEvent("NPA_SIGN_IN_PROCESS_FAILED");
          errorText.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_registration_error_empty_password)));
          errorText.setVisibility(View.VISIBLE);
          passwordField.requestFocus();
          return;
        }

        // All is well on the UI side. Mark as in progress.
        showProgress(R.string.np__string_service_signin_status_signing_in_label);

        // The callback holds this dialog so it can hide progress, show errors and dismiss the form
        // when the request ends.
        SessionManager.getInstance().signIn(email, passwordString, new SignInServiceCallback(SignInDialog.this));
      }
    });
    
    this.forgotPasswordButton = (Button)result.findViewById(R.id.np__credentials_email_password_form_under_button_link);
    this.forgotPasswordButton.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_signin_button_forgot_password_key)));
    
    this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("NPA_SIGN_IN_FORGOT_PASSWORD_PRESSED");
        // Opens on top of this form, which stays in place underneath.
        showForgotPassword();
      }
    });
    
    this.backButton = (ImageButton)result.findViewById(R.id.np__credentials_signin_back_button);
    this.backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("NPA_SIGN_IN_CANCELLED");
        dismissDialog();
      }
    });
    
    // Setup the privacy policy button
    this.privacyLink = (TextView)result.findViewById(R.id.np__credentials_signin_privacy_policy_link);
    this.privacyLink.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_signin_button_privacy_key)));
    this.privacyLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.logEvent("NPA_SIGN_IN_PRIVACY_PRESSED");
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
        // The child fragment manager makes the privacy dialog belong to this fragment rather than
        // to the activity.
        dialog.show(SignInDialog.this.getChildFragmentManager(), "NPDialogFragmentPrivacy");
      }
    });

    return super.onCreateView(inflater, (ViewGroup) result, savedInstanceState);
  }
  
  /**
   * Stores the listener and reason before show, so they are in place when onCreateView later reads
   * the reason for the title.
   */
  public final void showSignIn(   final FragmentManager fragmentManager, 
                            final String tag, 
                            SignUpDialogs.DialogType reason,
                            SignInListener listener ) {
    this.signInListener = listener;
    
    this.reason = reason;
    super.show(fragmentManager, tag);
  }
  
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    // Only reason is saved; prefillEmail and signInListener are lost when the fragment is recreated.
    outState.putSerializable("PAGE_TITLE_PREFIX", this.reason);
    
    super.onSaveInstanceState(outState);
  }

  protected final void showForgotPassword() {
    ForgotPasswordDialog forgotDialog = new ForgotPasswordDialog();
    // Passes the raw, untrimmed field text; ForgotPasswordClickListener trims it only when the
    // reset is submitted.
    forgotDialog.setPrefillEmail(this.emailField.getText().toString());
    openDialog(forgotDialog, "NPDialogFragmentRegistrationSignUpForgotPassword");
  }

  @Override
  public final void dismissDialog() {
    this.dismiss();
  }
  
  /**
   * Sets the email that will be prefilled when opening this dialog.
   * 
   * @param email Email that will be prefilled when opening this dialog.
   */
  public final void setPrefillEmail(String email) {
    this.prefillEmail = email;
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    
    // Logged on each resume, not only the first time the form appears.
    Analytics.logEvent("NPA_SIGN_IN_DISPLAYED");
  }

  /**
   * The title string for the reason a guest is asked to sign in; SignUpDialog uses it too.
   */
  static int titleFor(final SignUpDialogs.DialogType reason) {
    // The 0 never survives, because the default branch covers every value not listed, so the
    // result is always a real string resource.
    int titleLabel = 0;
    // For example, ADD_BUDDY gives the add-buddy label and any unlisted value gives the generic
    // sign-in label. A null reason throws NullPointerException at the switch instead of reaching
    // default.
    switch (reason) {
      case ASYNC_CHALLENGE:
        titleLabel = R.string.np__string_service_signin_label_async_challenge_key;
        break;
      case EDIT_PROFILE:
        titleLabel = R.string.np__string_service_signin_label_edit_profile_key;
        break;
      case CHANGE_SETTINGS:
        titleLabel = R.string.np__string_service_signin_label_change_settings_key;
        break;
      case SHARE_MOMENTS:
        titleLabel = R.string.np__string_service_signin_label_share_moments_key;
        break;
      case POST:
        titleLabel = R.string.np__string_service_signin_label_post_key;
        break;
      case ADD_BUDDY:
        titleLabel = R.string.np__string_service_signin_label_add_buddy_key;
        break;
      case MESSAGE_BUDDY:
        titleLabel = R.string.np__string_service_signin_label_message_buddy_key;
        break;
      case CHALLENGE_BUDDY:
        titleLabel = R.string.np__string_service_signin_label_challenge_buddy_key;
        break;
      case LIKE:
        titleLabel = R.string.np__string_service_signin_label_like_key;
        break;
      case FLAG:
        titleLabel = R.string.np__string_service_signin_label_flag_key;
        break;
      default:
        titleLabel = R.string.np__string_service_signin_label_key;
        break;
    }
    return titleLabel;
  }
}
