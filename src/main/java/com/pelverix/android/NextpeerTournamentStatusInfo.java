package com.pelverix.android;

import java.util.List;

/**
 * Data object that represents a tournament status
 */
public final class NextpeerTournamentStatusInfo 
{
	/**
	 * A sorted list of results for the tournament
	 */
	public final List<NextpeerTournamentPlayerResult> sortedResults;

	public NextpeerTournamentStatusInfo(final List<NextpeerTournamentPlayerResult> sortedResults)
	{
		// Stored as given, with no copy or re-sort. The caller must pass it already sorted.
		this.sortedResults = sortedResults;
	}
}
