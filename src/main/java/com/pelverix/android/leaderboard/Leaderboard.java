/*
 * Groups the two enums that a leaderboard request is built from, each carrying the integer that
 * getValue sends for it. The class itself can't be instantiated.
 */
package com.pelverix.android.leaderboard;

/**
 * The choices a leaderboard request is made of, with the numbers leaderboard/fetch sends.
 */
public final class Leaderboard
{
	private Leaderboard()
	{
	}

	/** The period whose scores are ranked. */
	public enum TimeRange
	{
		/**
		 * The numbers follow declaration order, so TODAY is 0 and ALL_TIME is 2.
		 */
		TODAY(0), THIS_WEEK(1), ALL_TIME(2);

		private final int value;

		TimeRange(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/** Which rows are asked for. */
	public enum LeaderboardSection
	{
		TOP(0), AROUND_ME(1), BUDDIES(2);

		private final int value;

		LeaderboardSection(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
}
