/*
 * Draws an icon button with no background and, while it is highlighted, a red dot near its top
 * right, over the icon.
 */
package com.pelverix.android.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageButton;

import com.pelverix.android.R;

/**
 * A tab of the dashboard's tab strip: the tab's icon (a selector on the selected state) and a
 * badge dot, shown while the tab is highlighted.
 */
public final class NPTabButton extends ImageButton
{
	private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean highlighted = false;

	public NPTabButton(Context context)
	{
		super(context);
		setBackgroundDrawable(null);
		this.badgePaint.setColor(context.getResources().getColor(R.color.np__palette_red));
	}

	public void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
		// Redraws so the dot appears or goes away at once.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (this.highlighted)
		{
			final float radius = 4 * getResources().getDisplayMetrics().density;
			// The radius is 4 dp; at density 2 that is 8 px, so the dot's center sits 32 px right
			// of the middle and 16 px down from the top.
			canvas.drawCircle(getWidth() / 2f + 4 * radius, 2 * radius, radius, this.badgePaint);
		}
	}
}
