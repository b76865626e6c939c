package com.pelverix.android;

/**
 * Data object that represents a tournament leaderboard result
 */
public final class NextpeerTournamentPlayerResult 
{
	/**
	 * The player whose data is represented in this object
	 */
	public final NextpeerTournamentPlayer player;
	
	/**
	 * Indicates that the player with this result is still in the tournament
	 */
	public final boolean isStillPlaying;
	
	/**
     * Indicates whether the player forfeited the tournament.
     */
	public final boolean didForfeit;
	
	/**
	 * Player's score
	 */
	public final int score;

	/**
	 * Immutable once built. player is stored as given and may be null; the two flags are
	 * independent.
	 */
	public NextpeerTournamentPlayerResult(final NextpeerTournamentPlayer player, final boolean isStillPlaying, final boolean didForfeit, final int score)
	{
		this.player                 = player;
		this.isStillPlaying         = isStillPlaying;
		this.didForfeit             = didForfeit;
		this.score                  = score;
	}
}
