/*
 * Draws the image through a circular clip and then strokes a 2 dp ring on top of it. CENTER_CROP
 * makes the image cover the view before the clip. setBorderColor redraws the view with the new
 * ring colour.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its image in a circle with a border ring.
 */
public class NPCircularImageView extends ImageView
{
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();

	public NPCircularImageView(Context context)
	{
		this(context, null);
	}

	public NPCircularImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public NPCircularImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setScaleType(ScaleType.CENTER_CROP);
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		this.borderPaint.setColor(Color.WHITE);
	}

	public void setBorderColor(int color)
	{
		this.borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final float cx = getWidth() / 2f;
		final float cy = getHeight() / 2f;
		// The radius is the smaller half-side, so a 100×60 view gets a circle of radius 30 centred
		// at (50, 30).
		final float radius = Math.min(cx, cy);

		this.clip.reset();
		this.clip.addCircle(cx, cy, radius, Path.Direction.CW);
		// save and restore limit the clip to the image, so the ring drawn afterwards is not
		// clipped.
		canvas.save();
		canvas.clipPath(this.clip);
		super.onDraw(canvas);
		canvas.restore();

		// The ring is inset by half its stroke width, so its outer edge sits on the clip circle
		// instead of spilling past it.
		canvas.drawCircle(cx, cy, radius - this.borderPaint.getStrokeWidth() / 2, this.borderPaint);
	}
}
