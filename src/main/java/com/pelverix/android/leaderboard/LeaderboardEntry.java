/*
 * Holds one leaderboard row, with its rank, player name, picture URL and score, exposed only
 * through final getters.
 */
package com.pelverix.android.leaderboard;

/**
 * One row of a leaderboard, as leaderboard/fetch lists it under "entries":
 * {"rank": int from 1, "name", "pictureUrl", "score": number}.
 */
public final class LeaderboardEntry
{
	private int rank;
	private String name;
	private String pictureUrl;
	/**
	 * The score is a float, so a fractional score from the reply keeps its fraction.
	 */
	private float score;

	public final int getRank()
	{
		return rank;
	}

	public final String getName()
	{
		return name;
	}

	public final String getPictureUrl()
	{
		return pictureUrl;
	}

	public final float getScore()
	{
		return score;
	}
}
