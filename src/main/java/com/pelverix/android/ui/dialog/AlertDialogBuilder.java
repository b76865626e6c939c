/*
 * Builds an alert in code. The constructor lays out a vertical column of title, message and a
 * horizontal button row inside a dialog, and the setters fill it in. Nothing is built lazily, so
 * the setters can run before or after show and change the open dialog. Each button call adds a new
 * button and none replaces an earlier one.
 */
package com.pelverix.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.android.R;

/**
 * An alert with an optional title, a message and up to two buttons, built on a plain dialog in
 * the SDK's dialog theme. The buttons take View listeners and do not dismiss the alert by
 * themselves.
 */
public final class AlertDialogBuilder
{
	private final Dialog dialog;
	private final TextView titleView;
	private final TextView messageView;
	private final LinearLayout buttons;
	private final Context context;

	public AlertDialogBuilder(Context context)
	{
		this.context = context;
		this.dialog = new Dialog(context, R.style.NP__Theme_Dialog);

		// Sixteen density-independent pixels in device pixels; at density 1.5 that is 24.
		final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		final LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		this.titleView = new TextView(context);
		this.titleView.setTextSize(18);
		// Stays hidden until setTitle gets a non-null title.
		this.titleView.setVisibility(View.GONE);
		root.addView(this.titleView);

		this.messageView = new TextView(context);
		this.messageView.setPadding(0, padding, 0, padding);
		root.addView(this.messageView);

		this.buttons = new LinearLayout(context);
		this.buttons.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(this.buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		this.dialog.setContentView(root);
	}

	/**
	 * A null title shows no title line.
	 */
	public void setTitle(String title)
	{
		this.titleView.setText(title);
		this.titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
	}

	public void setMessage(String message)
	{
		this.messageView.setText(message);
	}

	/**
	 * The positive button comes first in the button row.
	 */
	public void setPositiveButton(String text, View.OnClickListener listener)
	{
		// Index 0 puts it before any negative button already added.
		addButton(text, listener, 0);
	}

	public void setNegativeButton(String text, View.OnClickListener listener)
	{
		// Appended after all the buttons added so far.
		addButton(text, listener, this.buttons.getChildCount());
	}

	private void addButton(String text, View.OnClickListener listener, int index)
	{
		final Button button = new Button(this.context);
		button.setText(text);
		button.setOnClickListener(listener);
		// Zero width with weight 1 makes the buttons share the row's width equally, so two buttons
		// get half each.
		this.buttons.addView(button, index, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	public void show()
	{
		this.dialog.show();
	}

	public void dismiss()
	{
		this.dialog.dismiss();
	}
}
