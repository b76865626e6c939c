/*
 * Validates the email and password locally, then calls SessionManager.signUp; on success it
 * refreshes the profile before opening NameAndPhotoDialog and closing through done(). The chosen
 * DialogType lives in reason, set by showForType and carried across recreation in the saved state,
 * and picks the form title through SignInDialog.titleFor. done() is the single exit that notifies
 * the DismissListener, whether reached from this form or from the sign-in dialog opened by its
 * link.
 */
package com.pelverix.android.ui.auth;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.dialog.BaseDialogFragment;
import com.pelverix.android.ui.dialog.EmailValidator;
import com.pelverix.android.ui.privacy.PrivacyPolicyDialog;

/**
 * The account sign-up form (login/signup). It uses the sign-in form's layout and titles, links to
 * the sign-in form for players who have an account, and after signing up asks for a name and photo.
 * The DismissListener hears only of a dialog that closes with the player holding an account;
 * backing out closes it silently.
 */
public final class SignUpDialog extends BaseDialogFragment {

  public interface DismissListener {
    void onDismiss();
  }

  /**
   * Set in onCreateView and null until the view exists.
   */
  EditText emailField;
  EditText passwordField;
  TextView errorText;
  /**
   * Stays DEFAULT when the dialog is shown with show() instead of showForType; restored from the
   * saved state after recreation.
   */
  private SignUpDialogs.DialogType reason = SignUpDialogs.DialogType.DEFAULT;
  /**
   * Not written to the saved state, so after recreation it is null and done() notifies nobody.
   */
  private DismissListener listener;

  public final void showForType(FragmentManager fragmentManager, String tag, SignUpDialogs.DialogType type, DismissListener listener) {
    // Both fields are set before show, so onCreateView already sees the type.
    this.reason = type;
    this.listener = listener;
    super.show(fragmentManager, tag);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View result = inflater.inflate(R.layout.np__dialog_registration_signin, container, false);
    // A recreated instance starts at DEFAULT, so the saved type has to replace it here before the
    // title is chosen.
    if (savedInstanceState != null && savedInstanceState.containsKey("PAGE_TITLE_PREFIX")) {
      this.reason = (SignUpDialogs.DialogType) savedInstanceState.getSerializable("PAGE_TITLE_PREFIX");
    }

    ((TextView) result.findViewById(R.id.np__credentials_email_password_form_title)).setText(localize(SignInDialog.titleFor(this.reason)));

    this.errorText = (TextView) result.findViewById(R.id.np__credentials_email_password_form_error);
    // INVISIBLE rather than GONE keeps the space reserved, so showing an error later does not
    // shift the form.
    this.errorText.setVisibility(View.INVISIBLE);

    this.emailField = (EditText) result.findViewById(R.id.np__credentials_email_password_form_email_text_box);
    this.emailField.setHint(localize(R.string.np__string_service_signin_text_email_key));
    this.passwordField = (EditText) result.findViewById(R.id.np__credentials_email_password_form_password_text_box);
    this.passwordField.setHint(localize(R.string.np__string_service_signin_text_password_key));

    final TextView signUpButton = (TextView) result.findViewById(R.id.np__credentials_email_password_form_action_button);
    signUpButton.setText(localize(R.string.np__string_service_signup_button_key));
    signUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signUp();
      }
    });

    final TextView signInLink = (TextView) result.findViewById(R.id.np__credentials_email_password_form_under_button_link);
    signInLink.setText(localize(R.string.np__string_service_signup_button_signin_key));
    signInLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final SignInDialog signIn = new SignInDialog();
        // The typed email is carried over trimmed; a sign-in there runs done() here, which closes
        // this dialog and notifies this dialog's listener.
        signIn.setPrefillEmail(emailField.getText().toString().trim());
        signIn.showSignIn(getFragmentManager(), "NPDialogFragmentRegistrationSignIn", reason, new SignInDialog.SignInListener() {
          @Override
          public void onSignedIn() {
            done();
          }
        });
      }
    });

    result.findViewById(R.id.np__credentials_signin_back_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog();
      }
    });

    final TextView privacyLink = (TextView) result.findViewById(R.id.np__credentials_signin_privacy_policy_link);
    privacyLink.setText(localize(R.string.np__string_service_signin_button_privacy_key));
    privacyLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new PrivacyPolicyDialog().show(getChildFragmentManager(), "NPDialogFragmentPrivacy");
      }
    });

    // The inflated layout is passed to the base class as the container, and whatever
    // BaseDialogFragment returns becomes this dialog's view.
    return super.onCreateView(inflater, (ViewGroup) result, savedInstanceState);
  }

  /**
   * Checks run as on the sign-in form: empty email, malformed email, empty password; the first
   * failure shows its message and sends nothing.
   */
  private void signUp() {
    final String email = this.emailField.getText().toString().trim();
    // The email is trimmed but the password is not, so a password of only spaces passes the empty
    // check and is sent as typed.
    final String password = this.passwordField.getText().toString();
    if (TextUtils.isEmpty(email)) {
      showError(localize(R.string.np__string_service_registration_error_empty_email), this.emailField);
      return;
    }
    if (!EmailValidator.isValid(email)) {
      showError(localize(R.string.np__string_service_registration_error_invalid_email), this.emailField);
      return;
    }
    if (TextUtils.isEmpty(password)) {
      showError(localize(R.string.np__string_service_registration_error_empty_password), this.passwordField);
      return;
    }

    // The form now waits on the server; a success swaps this progress label for the profile-fetch
    // label.
    showProgress(R.string.np__string_service_signup_status_signing_up_label_key);
    SessionManager.getInstance().signUp(email, password, new SessionManager.AuthCallback() {
      @Override
      public void onSuccess() {
        hideProgress();
        showProgress(R.string.np__string_service_signin_status_fetching_user_label_key);
        // The name and photo dialog edits the new account's profile, so the profile is read first.
        ProfileManager.getInstance().refresh(true, new ProfileManager.ProfileCallback() {
          @Override
          public void onSuccess() {
            hideProgress();
            // Opened on this dialog's fragment manager before done() dismisses this dialog, so the
            // name step follows without a gap.
            new NameAndPhotoDialog().showForName(getFragmentManager(), "NPDialogFragmentRegistrationNameAndPhoto", email, null);
            done();
          }

          @Override
          public void onFailure() {
            hideProgress();
            // Sign-up already succeeded, so a failed profile read still counts as holding an
            // account: the dialog closes and the listener hears it, only without the name step.
            done();
          }
        });
      }

      @Override
      public void onFailure(String message) {
        hideProgress();
        // The server's message is preferred and the generic failure text is used only when it is
        // null or empty; no field is focused because the failure belongs to neither field.
        showError(TextUtils.isEmpty(message) ? localize(R.string.np__string_service_signup_status_failed_label_key) : message, null);
      }
    });
  }

  private void showError(String message, EditText field) {
    this.errorText.setText(message);
    this.errorText.setVisibility(View.VISIBLE);
    if (field != null) {
      field.requestFocus();
    }
  }

  /**
   * The player holds an account now: close and tell the listener.
   */
  private void done() {
    final DismissListener target = this.listener;
    // Clearing the field before dismissing makes a second done() call, for example from both this
    // form and the sign-in dialog, notify nobody.
    this.listener = null;
    dismissDialog();
    if (target != null) {
      target.onDismiss();
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    // Stored under the key onCreateView reads back.
    outState.putSerializable("PAGE_TITLE_PREFIX", this.reason);
    super.onSaveInstanceState(outState);
  }

  private String localize(int id) {
    // Reads the Android string resource, then passes its text through LocalizedStrings, whose
    // result is what the form shows.
    return LocalizedStrings.getInstance().localize(getResources().getString(id));
  }
}
