/*
 * Callback contract for a Tabler session, covering connection state, room membership and lock
 * timing, the shared random seed, the start and end of a game, raw byte broadcasts tagged with the
 * sender's user id, periodic player states and synced events. The interface itself fixes no order
 * or thread for these calls.
 */
package com.pelverix.android.model;

import java.util.List;

/**
 * Hears what happens in a Tabler session: the connection, the room, the game and the messages
 * of the other players.
 */
public interface TablerListener
{
    void onReady();

    void onError();

    void onDisconnected();

    void onRoomDetails(String roomId, List<MatchPlayer> players);

    void onPlayerJoined(MatchPlayer player);

    void onPlayerLeft(MatchPlayer player);

    void onTimeLeft(int timeLeftMs);

    void onRoomLockCanceled();

    void onRandomSeed(int seed);

    void onGameStarted();

    void onUserFinished();

    void onGameFinished(List<MatchPlayer> results);

    void onTcpBroadcast(byte[] buffer, String userId);

    void onUdpBroadcast(byte[] buffer, String userId);

    void onRoomPulse(List<PlayerState> playerStates);

    void onSyncEventFired(String eventName, EventReason reason);

    void onPlayerUpdated(MatchPlayer player);
}
