/*
 * Builds a progress dialog in code, in the SDK's dialog theme: a horizontal row with a spinning
 * progress bar first and a message text after it.
 */
package com.pelverix.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelverix.android.R;

/**
 * A progress dialog: a spinner with an optional message beside it.
 */
public final class MessageDialog extends Dialog
{
	private final TextView messageView;

	public MessageDialog(Activity activity)
	{
		super(activity, R.style.NP__Theme_Dialog);

		// Sixteen dp in pixels, which is 32 at density 2.
		final int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		final LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setPadding(padding, padding, padding, padding);
		root.addView(new ProgressBar(activity));

		this.messageView = new TextView(activity);
		// Left padding only, to space the text from the spinner.
		this.messageView.setPadding(padding, 0, 0, 0);
		// Stays hidden until setMessage gets a non-null message.
		this.messageView.setVisibility(View.GONE);
		root.addView(this.messageView);

		setContentView(root);
	}

	/**
	 * A null message hides the message and leaves the spinner alone.
	 */
	public void setMessage(String message)
	{
		this.messageView.setText(message);
		this.messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}
}
