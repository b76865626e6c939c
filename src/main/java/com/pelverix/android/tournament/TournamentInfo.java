/*
 * One tournament from the settings data, in private fields with getters only and no setters or
 * constructor arguments. getId returns uuid, not tournamentId, and toString gives the name.
 */
package com.pelverix.android.tournament;

import java.io.Serializable;

/**
 * A tournament the game offers, as the server lists it in user/settings:
 * {"tournamentId": int, "uuid": String, "name": String, "gameMode": "NPSyncMode"|"NPHybridMode"|"NPAsyncMode"}.
 */
public final class TournamentInfo implements Serializable {

	/** The id the web service and the Tabler server know the tournament by */
	private int tournamentId;

	/** The id the game knows the tournament by */
	private String uuid;

	private String name;

	private NPTournamentGameModeType gameMode;

	public final int getTournamentId() {
		return tournamentId;
	}

	/**
	 * @return The tournament's uuid, which the game gets in the start and end data.
	 */
	public final String getId() {
		return uuid;
	}

	public final String getName() {
		return name;
	}

	public final NPTournamentGameModeType getGameModeType() {
		return gameMode;
	}

	@Override
	public final String toString() {
		// Null when no name was set.
		return name;
	}
}
