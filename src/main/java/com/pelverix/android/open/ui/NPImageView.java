/*
 * An ImageView subclass with no added behaviour; the two-argument constructor lets it be inflated
 * from XML.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the full-size image screen; its scale type comes from the layout.
 */
public class NPImageView extends ImageView
{
	public NPImageView(Context context)
	{
		super(context);
	}

	public NPImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
