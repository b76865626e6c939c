/*
 * The gameMode values TournamentInfo holds; the constant names match the strings in the server's
 * tournament data.
 */
package com.pelverix.android.tournament;

/**
 * How the players of a tournament meet: all at once (sync), whoever is there plus those who come
 * later (hybrid), or each at their own time (async).
 */
public enum NPTournamentGameModeType {
	NPSyncMode,
	NPHybridMode,
	NPAsyncMode
}
