/*
 * Draws a full ring and, while spinning, a 90° arc whose start moves 6° per frame. Each onDraw
 * while spinning schedules the next frame, so the animation runs only while the view is being
 * drawn. It stops on the first frame after stopSpinning.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc that turns while the wheel spins.
 */
public class NPProgressWheel extends View
{
	private static final int ARC_DEGREES = 90;
	private static final int STEP_DEGREES = 6;

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private boolean spinning = false;
	private int angle = 0;

	public NPProgressWheel(Context context)
	{
		this(context, null);
	}

	public NPProgressWheel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		final float width = 4 * getResources().getDisplayMetrics().density;
		this.rimPaint.setStyle(Paint.Style.STROKE);
		this.rimPaint.setStrokeWidth(width);
		this.rimPaint.setColor(0x44FFFFFF);
		this.arcPaint.setStyle(Paint.Style.STROKE);
		this.arcPaint.setStrokeWidth(width);
		this.arcPaint.setColor(Color.WHITE);
	}

	public void spin()
	{
		this.spinning = true;
		invalidate();
	}

	public void stopSpinning()
	{
		this.spinning = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Inset by half the stroke width so the ring fits inside the view instead of being cut off
		// at its edges.
		final float inset = this.rimPaint.getStrokeWidth() / 2;
		this.bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawOval(this.bounds, this.rimPaint);
		if (this.spinning)
		{
			// Subtracting 90 starts the arc at the top, because drawArc's 0° points right. angle
			// wraps at 360, so one full turn takes 60 frames.
			canvas.drawArc(this.bounds, this.angle - 90, ARC_DEGREES, false, this.arcPaint);
			this.angle = (this.angle + STEP_DEGREES) % 360;
			postInvalidateOnAnimation();
		}
	}
}
