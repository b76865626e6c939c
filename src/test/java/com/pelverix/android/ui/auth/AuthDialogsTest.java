/*
 * Tests two credential dialogs, each shown in a Robolectric FragmentActivity after
 * StandIn.startSession. Each test fills the form fields, clicks the action button and reads the
 * form's error text. When the dialog rejects the input itself, the message shows at once and no
 * MessageDialog opens. When the input is well formed, a MessageDialog opens and the server's
 * answer later replaces the error text, so those checks poll with StandIn.await.
 */
package com.pelverix.android.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.ui.dialog.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AuthDialogsTest
{
	@Test
	public void findsItsViewsAndChecksTheEmailBeforeAnyRequest() throws Exception
	{
		StandIn.startSession();

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final ForgotPasswordDialog dialog = new ForgotPasswordDialog();
		dialog.show(activity.getSupportFragmentManager(), "forgot");
		// Idling the main looper runs the pending fragment transaction, so getView below returns
		// the dialog's inflated view.
		ShadowLooper.idleMainLooper();

		final View root = dialog.getView();
		assertEquals("Forgot password", ((TextView) root.findViewById(R.id.np__credentials_forgot_password_action_bar_title)).getText().toString());
		assertNotNull(root.findViewById(R.id.np__credentials_email_form_title));
		assertNotNull(root.findViewById(R.id.np__credentials_forgot_password_back_button));
		final TextView error = (TextView) root.findViewById(R.id.np__credentials_email_form_error);
		final EditText email = (EditText) root.findViewById(R.id.np__credentials_email_form_email_text_box);
		final View submit = root.findViewById(R.id.np__credentials_email_form_action_button);

		// Whitespace only counts as empty: it gets the "enter your email" message, not the "valid
		// email" one, and no request is made.
		email.setText("  ");
		submit.performClick();
		assertEquals("Please enter your email", error.getText().toString());
		assertEquals(View.VISIBLE, error.getVisibility());
		assertFalse(ShadowDialog.getLatestDialog() instanceof MessageDialog);

		// The text has no @ sign, so it fails the format check and still no MessageDialog opens.
		email.setText("player.example.com");
		submit.performClick();
		assertEquals("Please enter a valid email", error.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog() instanceof MessageDialog);

		// A well-formed email goes to the server, whose answer replaces the form's message.
		email.setText("nobody@example.com");
		submit.performClick();
		// Checked straight after the click, before any answer has arrived: the MessageDialog is
		// already open.
		assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
		assertTrue(StandIn.await(() -> "No account uses this email".equals(error.getText().toString())));
	}

	@Test
	public void signInChecksThePasswordBeforeAnyRequestAndShowsTheServersAnswer() throws Exception
	{
		StandIn.startSession();

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final SignInDialog dialog = new SignInDialog();
		// The POST dialog type with a callback that does nothing, since this test only reads the
		// form.
		dialog.showSignIn(activity.getSupportFragmentManager(), "signin", SignUpDialogs.DialogType.POST, () -> { });
		ShadowLooper.idleMainLooper();

		final View root = dialog.getView();
		final TextView error = (TextView) root.findViewById(R.id.np__credentials_email_password_form_error);
		((EditText) root.findViewById(R.id.np__credentials_email_password_form_email_text_box)).setText("player@example.com");
		final View submit = root.findViewById(R.id.np__credentials_email_password_form_action_button);
		// With the email filled and the password empty, the password check fails before any
		// request is sent.
		submit.performClick();
		assertEquals("Please enter your password", error.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog() instanceof MessageDialog);

		((EditText) root.findViewById(R.id.np__credentials_email_password_form_password_text_box)).setText("wrong");
		// Once a password is present, the request goes out and the server's wrong-credentials text
		// replaces the earlier message.
		submit.performClick();
		assertTrue(StandIn.await(() -> "Wrong email or password".equals(error.getText().toString())));
	}
}
