/*
 * Holds the tournament identifier, the current player, the opponents and the total player count
 * handed over when a tournament ends. The class is Serializable so it can be written with Java
 * serialization. Equality, hashing and the string form depend only on tournamentUuid.
 */
package com.pelverix.android;

import java.io.Serializable;
import java.util.List;

/**
 * Data object used for passing information during tournament end
 */
public final class NextpeerTournamentEndData implements Serializable
{
	public final String tournamentUuid;
	public final NextpeerTournamentPlayer currentPlayer;
	public final List<NextpeerTournamentPlayer> opponents;
	
	/**
	 * The total number of players that played in the tournament, including the current player
	 */
	public final int tournamentTotalPlayers;
	
	public NextpeerTournamentEndData(final String tournamentUuid, final NextpeerTournamentPlayer currentPlayer, final List<NextpeerTournamentPlayer> opponents, final int tournamentTotalPlayers)
	{
		this.tournamentUuid = tournamentUuid;
		this.currentPlayer = currentPlayer;
		this.opponents = opponents;
		this.tournamentTotalPlayers = tournamentTotalPlayers;
	}

	/**
	 * Only tournamentUuid feeds the hash, matching equals; a null UUID hashes as 31 * 1 + 0 = 31.
	 */
	@Override
	public final int hashCode() 
	{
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
		NextpeerTournamentEndData other = (NextpeerTournamentEndData) obj;
		// Two instances with the same UUID, or with null UUIDs on both sides, are equal even when
		// their players, opponents or totals differ.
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
		return "NextpeerTournamentEndData [tournamentUuid=" + this.tournamentUuid
				+ "]";
	}
}
