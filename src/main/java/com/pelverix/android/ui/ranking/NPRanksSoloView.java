/*
 * Replaces the default list with only the current player: one picture and a one-based
 * "rank/players" label.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Shows only the current player: picture and "rank/players".
 */
public final class NPRanksSoloView extends NPRanksView
{
	public NPRanksSoloView(final Context context)
	{
		super(context, LinearLayout.HORIZONTAL);
	}

	@Override
	protected final void showRanks()
	{
		// For example start 10, current 12 and 30 players give picture index 2 and the label
		// "13/30"; an index outside the list gets the default picture.
		final int index = currentPlayerRank - startRank;
		addView(createPicture(index >= 0 && index < pictureUrls.size() ? pictureUrls.get(index) : null));
		addView(createLabel((currentPlayerRank + 1) + "/" + numberOfPlayers));
	}
}
