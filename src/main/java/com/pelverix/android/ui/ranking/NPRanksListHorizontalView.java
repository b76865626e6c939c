/*
 * Lays the ranks out in a horizontal row; each entry then stacks its rank above its picture.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Shows the ranked players around the current player in a horizontal list.
 */
public final class NPRanksListHorizontalView extends NPRanksView
{
	public NPRanksListHorizontalView(final Context context)
	{
		super(context, LinearLayout.HORIZONTAL);
	}
}
