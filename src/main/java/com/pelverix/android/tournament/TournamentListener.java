/*
 * Receives TournamentManager's events: web-service and room-connection errors, room membership
 * changes, the room lock countdown, the game's start and end, score pulses, sync events and custom
 * messages from other players.
 */
package com.pelverix.android.tournament;

import com.pelverix.android.model.EventReason;
import com.pelverix.android.model.MatchPlayer;

import java.util.List;

/**
 * Hears what happens in the tournament TournamentManager runs. Every callback arrives on the main
 * thread and does nothing by default, so listeners override only what they need.
 */
public abstract class TournamentListener {

	/**
	 * The game started.
	 * @param randomSeed The random seed the room server chose for this game.
	 */
	public void onTournamentStart(int randomSeed) {
	}

	/** The tournament ended for everyone, or the current player left it. */
	public void onTournamentEnd() {
	}

	public void onEncounterTablerError() {
	}

	/**
	 * Called when multiplayer/connect fails or when its reply cannot be parsed.
	 */
	public void onEncounterWebServicesError(Throwable error) {
	}

	public void onCurrentPlayerFinished() {
	}

	/** The players' scores and states changed; read them from TournamentManager. */
	public void onReceiveTournamentPulse() {
	}

	/**
	 * The sender is null when its user id is not among the room's known players.
	 */
	public void onReceiveReliableCustomMessage(byte[] data, MatchPlayer sender) {
	}

	public void onReceiveUnreliableCustomMessage(byte[] data, MatchPlayer sender) {
	}

	public void onFireSyncEvent(String eventName, EventReason reason) {
	}

	public void onEnterRoom(String roomId, List<MatchPlayer> players) {
	}

	public void onReceivePlayerEnteredRoom(MatchPlayer player) {
	}

	/**
	 * oldPlayer is the stored entry, or the same object as newPlayer when that player was not
	 * known before.
	 */
	public void onReceivePlayerTypeUpdate(MatchPlayer oldPlayer, MatchPlayer newPlayer) {
	}

	public void onReceivePlayerLeftRoom(MatchPlayer player) {
	}

	/**
	 * The room is locked and the game starts soon.
	 * @param millis The time left until the game starts.
	 */
	public void onReceiveRoomLocked(int millis) {
	}

	public void onReceiveRoomLockCanceled() {
	}
}
