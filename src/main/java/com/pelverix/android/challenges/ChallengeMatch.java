/*
 * A Serializable match record filled from a match reply. There are no setters, so an up-to-date
 * match only comes from fetching again. toString shows id, tournament, status and users but leaves
 * out both timestamps.
 */
package com.pelverix.android.challenges;

import java.io.Serializable;
import java.util.List;

/**
 * A challenge match, as match/fetch, match/create and match/random answer it:
 * {"matchId": int, "tournamentId": int, "status": NPMatchStatus name, "creationTimestamp": epoch s,
 * "expirationTimestamp": epoch s, "users": [ChallengeMatchUser]}.
 */
public final class ChallengeMatch implements Serializable {

	private int matchId;
	private int tournamentId;
	private NPMatchStatus status;
	private long creationTimestamp;
	private long expirationTimestamp;
	private List<ChallengeMatchUser> users;

	public final int getMatchId() {
		return matchId;
	}

	public final int getTournamentId() {
		return tournamentId;
	}

	public final NPMatchStatus getStatus() {
		return status;
	}

	/**
	 * @return The creation time in epoch seconds.
	 */
	public final long getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * @return The expiration time in epoch seconds.
	 */
	public final long getExpirationTimestamp() {
		// Multiply by 1000 for java.util.Date: 1700000000 s becomes 1700000000000 ms.
		return expirationTimestamp;
	}

	public final List<ChallengeMatchUser> getUsers() {
		return users;
	}

	@Override
	public final String toString() {
		return "ChallengeMatch [matchId=" + matchId + ", tournamentId=" + tournamentId + ", status=" + status + ", users=" + users + "]";
	}
}
