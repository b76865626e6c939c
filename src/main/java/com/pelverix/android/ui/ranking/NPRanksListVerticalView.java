/*
 * Lays the ranks out in a vertical column; each entry then puts its rank left of its picture.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Shows the ranked players around the current player in a vertical list.
 */
public final class NPRanksListVerticalView extends NPRanksView
{
	public NPRanksListVerticalView(final Context context)
	{
		super(context, LinearLayout.VERTICAL);
	}
}
