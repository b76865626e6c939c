/*
 * Holds the last ranking window in protected fields and redraws itself whenever it changes:
 * setRanks also stores the player total, and updateRanks stores the window, removes every child
 * view and calls showRanks. The default showRanks adds one entry per shown player. Subclasses can
 * replace it, as the solo view does, using createPicture, createLabel and createEntry to build the
 * pieces. Sizes are given in dp and converted with the display density.
 */
package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;

import java.util.List;

/**
 * The in-game ranking overlay: shows a window of ranked players around the current player.
 * Ranks given here are zero-based; they show one-based.
 */
public abstract class NPRanksView extends LinearLayout
{
	/** Side of a player's picture in dp */
	private static final int PICTURE_SIZE_DP = 32;

	/** Background of the current player's entry */
	static final int CURRENT_PLAYER_COLOR = Color.argb(160, 255, 200, 0);

	/**
	 * Written only by updateRanks; subclasses read them inside showRanks.
	 */
	protected int startRank;
	protected int count;
	protected List<String> pictureUrls;
	protected int currentPlayerRank;
	protected int numberOfPlayers;

	protected NPRanksView(final Context context, final int orientation)
	{
		super(context);
		setOrientation(orientation);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.argb(120, 0, 0, 0));
	}

	/**
	 * @param startRank The rank of the first player shown.
	 * @param count How many players are shown.
	 * @param pictureUrls The pictures of the players shown, in rank order.
	 * @param currentPlayerRank The current player's rank.
	 * @param numberOfPlayers The number of players in the tournament.
	 */
	public final void setRanks(final int startRank, final int count, final List<String> pictureUrls, final int currentPlayerRank, final int numberOfPlayers)
	{
		// updateRanks keeps the last total, so later window changes can skip it; until setRanks
		// runs, the total stays 0.
		this.numberOfPlayers = numberOfPlayers;
		updateRanks(startRank, count, pictureUrls, currentPlayerRank);
	}

	public final void updateRanks(final int startRank, final int count, final List<String> pictureUrls, final int currentPlayerRank)
	{
		this.startRank = startRank;
		this.count = count;
		this.pictureUrls = pictureUrls;
		this.currentPlayerRank = currentPlayerRank;
		// Old views go first, so each call shows only the newest window.
		removeAllViews();
		showRanks();
	}

	/**
	 * Adds the views for the current ranks: by default the list, one entry a shown player laid out
	 * across the list's direction.
	 */
	protected void showRanks()
	{
		// Entries run across the list: a horizontal list gets vertical entries, rank above
		// picture.
		final int entryOrientation = (getOrientation() == LinearLayout.HORIZONTAL) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
		for (int i = 0; i < count; i++)
		{
			addView(createEntry(i, entryOrientation));
		}
	}

	/** A player's picture, the default picture when the url is empty */
	protected final ImageView createPicture(final String pictureUrl)
	{
		final ImageView picture = new ImageView(getContext());
		// For example, on a screen with density 2.0, 32 dp becomes 64 pixels; the cast drops any
		// fraction.
		final int size = (int) (PICTURE_SIZE_DP * getResources().getDisplayMetrics().density);
		picture.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		// The default image is set first and stays when the URL is null or empty.
		picture.setImageResource(R.drawable.np__ic_default_player_profile);
		if (!TextUtils.isEmpty(pictureUrl))
		{
			ImageLoader.getInstance().loadImage(pictureUrl, picture);
		}
		return picture;
	}

	protected final TextView createLabel(final String text)
	{
		final TextView label = new TextView(getContext());
		label.setText(text);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		return label;
	}

	/** One shown player: picture and rank, highlighted for the current player */
	protected final LinearLayout createEntry(final int index, final int orientation)
	{
		final LinearLayout entry = new LinearLayout(getContext());
		entry.setOrientation(orientation);
		entry.setGravity(Gravity.CENTER);
		final int padding = (int) (4 * getResources().getDisplayMetrics().density);
		entry.setPadding(padding, padding, padding, padding);
		// The index is relative to the window: start 10 and index 2 give rank 12, shown as "13"
		// and highlighted when it equals currentPlayerRank.
		final int rank = startRank + index;
		if (rank == currentPlayerRank)
		{
			entry.setBackgroundColor(CURRENT_PLAYER_COLOR);
		}
		entry.addView(createLabel(String.valueOf(rank + 1)));
		// A picture list shorter than count gives the default picture for the missing entries;
		// pictureUrls itself must not be null.
		entry.addView(createPicture(index < pictureUrls.size() ? pictureUrls.get(index) : null));
		return entry;
	}
}
