/*
 * Describes one game to start, with final fields set once in the constructor. It is Serializable,
 * and so are all its fields: TournamentInfo, ArrayList and Integer. The constructor copies buddies
 * into a new ArrayList, so later changes to the caller's list don't reach it, and it keeps a null
 * list as null.
 */
package com.pelverix.android.tournament;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One game to play: the tournament, whom with, and the match it belongs to (null for a random room).
 */
public final class TournamentGame implements Serializable {

	public enum TournamentType {
		Buddies,
		Random
	}

	public final TournamentInfo tournament;

	public final TournamentType type;

	/** The user ids of the challenged buddies (null for random games) */
	public final ArrayList<String> buddies;

	/** The match to join, or null to join the tournament's room */
	public final Integer matchId;

	public TournamentGame(final TournamentInfo tournament, final TournamentType type, final List<String> buddies, final Integer matchId) {
		this.tournament = tournament;
		this.type = type;
		this.buddies = (buddies == null) ? null : new ArrayList<String>(buddies);
		this.matchId = matchId;
	}
}
