/*
 * A plain GridLayout subclass with only a code constructor, so it cannot be inflated from XML.
 */
package com.pelverix.android.open.ui;

import android.content.Context;
import android.widget.GridLayout;

/**
 * The grid that lays out the opponents on the tournament loading screen (the platform GridLayout,
 * which exists from API 14).
 */
public class NPGridLayout extends GridLayout
{
	public NPGridLayout(Context context)
	{
		super(context);
	}
}
