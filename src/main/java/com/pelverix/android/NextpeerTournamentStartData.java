package com.pelverix.android;

import java.util.List;

/**
 * Data object used for passing information during tournament start.
 */
public final class NextpeerTournamentStartData 
{
	/**
	 * The UUID of the tournament that started
	 */
	public final String tournamentUuid;
	
	/**
	 * The name of the tournament that started
	 */
	public final String tournamentName;
	
	/**
	 * A random seed for the tournament
	 */
	public final int tournamentRandomSeed;
	
	/**
	 * The total number of players playing in this tournament
	 */
	public final int numberOfPlayers;

	/**
	 * The player that started playing
	 */
	public final NextpeerTournamentPlayer currentPlayer;
	
	/**
	 * The players that we're playing with
	 */
	public final List<NextpeerTournamentPlayer> opponents;
	
	/**
	 * Argument order differs from field order: players come before numberOfPlayers. Lists are
	 * stored without copying.
	 */
	public NextpeerTournamentStartData(final String tournamentUuid, final String tournamentName, final int tournamentRandomSeed, final NextpeerTournamentPlayer currentPlayer, final List<NextpeerTournamentPlayer> opponents, final int numberOfPlayers)
	{
		this.tournamentUuid 		= tournamentUuid;
		this.tournamentName 		= tournamentName;
		this.tournamentRandomSeed 	= tournamentRandomSeed;
		this.currentPlayer 			= currentPlayer;
		this.opponents 				= opponents;
		this.numberOfPlayers		= numberOfPlayers;
	}

	@Override
	public final int hashCode() 
	{
		// Only tournamentUuid counts for hash and equality; name, seed and players are ignored. A
		// set therefore keeps one entry per tournament.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this.tournamentUuid == null) ? 0 : this.tournamentUuid
						.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NextpeerTournamentStartData other = (NextpeerTournamentStartData) obj;
		if (this.tournamentUuid == null) {
			if (other.tournamentUuid != null)
				return false;
		} else if (!this.tournamentUuid.equals(other.tournamentUuid))
			return false;
		return true;
	}

	@Override
	public final String toString() 
	{
		// Prints only UUID and name; players are left out.
		return "NextpeerTournamentStartData [tournamentUuid=" + this.tournamentUuid
				+ ", tournamentName=" + this.tournamentName + "]";
	}
}
