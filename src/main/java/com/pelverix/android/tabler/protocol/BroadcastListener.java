/*
 * Called once for each custom message delivered for the room, with its payload and the sending
 * player's id.
 */
package com.pelverix.android.tabler.protocol;

/**
 * Hears the UDP custom messages of the other players.
 */
interface BroadcastListener
{
    void onBroadcast(byte[] buffer, String userId);
}
