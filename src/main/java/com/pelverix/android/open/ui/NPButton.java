/*
 * A Button whose setColor replaces the background with a rounded solid GradientDrawable, and whose
 * setEnabled ties opacity to the enabled state.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button filled with one colour, with rounded corners. A disabled button is drawn faded.
 */
public class NPButton extends Button
{
	private static final float DISABLED_ALPHA = 0.5f;

	public NPButton(Context context)
	{
		super(context);
	}

	public NPButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Fills the button with the colour.
	 */
	public void setColor(int color)
	{
		final GradientDrawable fill = new GradientDrawable();
		fill.setColor(color);
		// A 4 dp radius converted to pixels; at density 2 that is 8 px.
		fill.setCornerRadius(4 * getResources().getDisplayMetrics().density);
		setBackgroundDrawable(fill);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Alpha follows every setEnabled call, so enabling the button again restores full opacity.
		setAlpha(enabled ? 1.0f : DISABLED_ALPHA);
	}
}
