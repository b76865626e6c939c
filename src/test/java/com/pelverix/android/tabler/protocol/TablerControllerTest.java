/*
 * Plays TablerController's room protocol against a RoomServer with a bot, and against a raw socket
 * that sends a broken message, checking the order of listener callbacks. HandlerTablerListener
 * posts every callback to the main looper, so await idles that looper in a 10 ms loop until the
 * recorder holds the wanted line or 10 seconds pass. Recorder turns each callback into a short
 * string, so whole sequences can be compared as lists. tearDown closes the server when a test made
 * one.
 */
package com.pelverix.android.tabler.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.pelverix.android.model.EventReason;
import com.pelverix.android.model.FinishReason;
import com.pelverix.android.model.HandlerTablerListener;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.model.PlayerState;
import com.pelverix.android.model.TablerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.RoomServer;
import server.TablerWire;

@RunWith(RobolectricTestRunner.class)
public class TablerControllerTest
{
    private final Recorder recorder = new Recorder();
    private RoomServer server;

    @After
    public void tearDown()
    {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void playsATournamentWithTheBot() throws Exception
    {
        server = new RoomServer(200, 300, 200);
        // Only user u1 with game-key and token-1 is allowed, so a controller with another token is
        // refused when it joins.
        server.allow("u1", "game-key", "token-1", "Ann", null, 1);
        final TablerController controller = controller("token-1");
        controller.connect(server.getHost(), server.getTcpPort());
        await("ready");
        controller.joinTournament(5);
        await("started");
        // The exact order: ready after connect, room details listing only u1, the bot joining, 300
        // time left, the seed, then the start.
        assertEquals(Arrays.asList("ready", "details:u1", "joined:bot-1:Bot", "timeLeft:300", "seed", "started"), recorder.events);

        controller.sendScoreUpdate(12.5f);
        // The pulse lists u1 first with score 12.5 and then the bot; matching a prefix ignores the
        // bot's score.
        await(() -> recorder.events.stream().anyMatch(e -> e.startsWith("pulse:u1=12.5,bot-1=")));
        controller.sendTcpBroadcast("hi".getBytes());
        // The bot sends broadcasts back under its own id.
        await("tcp:bot-1:hi");
        controller.sendUdpBroadcast("yo".getBytes());
        await("udp:bot-1:yo");
        controller.registerSyncEvent("level2", 5);
        await("sync:level2:ALL_REACHED");

        controller.sendUserFinished(FinishReason.Finished);
        // The game ends with 2 results, u1 and the bot, and the controller then disconnects
        // without being asked.
        await("finished:2");
        assertTrue(recorder.events.contains("userFinished"));
        await(() -> !controller.isConnected());
        assertFalse(recorder.events.contains("error"));
    }

    @Test
    public void badSignatureOrMalformedMessageEndsTheSession() throws Exception
    {
        server = new RoomServer(200, 300, 200);
        server.allow("u1", "game-key", "token-1", "Ann", null, 1);
        // token-2 was never allowed: connect still reports ready, but the join ends in an error
        // and a disconnect.
        final TablerController forged = controller("token-2");
        forged.connect(server.getHost(), server.getTcpPort());
        await("ready");
        forged.joinTournament(5);
        await("error");
        assertFalse(forged.isConnected());

        // A server whose RoomDetails lacks the players.
        recorder.events.clear();
        // Port 0 picks a free port on the loopback address, with a backlog of 1.
        try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            final TablerController controller = controller("token-1");
            controller.connect("127.0.0.1", fake.getLocalPort());
            // Join is requested before the socket is accepted, so CONNECT is the first frame the
            // fake server reads.
            controller.joinTournament(5);
            try (Socket socket = fake.accept()) {
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                assertEquals(TablerWire.CONNECT, TablerWire.readClientFrame(in).type);
                // ROOM_DETAILS carries magic and roomGuId but no players, which the controller
                // must treat as an error.
                TablerWire.writeServerFrame(new DataOutputStream(socket.getOutputStream()), TablerWire.ROOM_DETAILS,
                        TablerWire.map("magic", 7, "roomGuId", "room-1"));
                await("error");
                assertFalse(controller.isConnected());
                // read returns -1, showing that the controller closed its side of the socket.
                assertEquals(-1, in.read());
            }
        }
        // After the clear, only ready and error were recorded, so the broken details never reached
        // onRoomDetails.
        assertEquals(Arrays.asList("ready", "error"), recorder.events);
    }

    private TablerController controller(String sessionToken)
    {
        return new TablerController("game-key", 7, "u1", sessionToken, "device-1", 42, Transport.TCP,
                new HandlerTablerListener(recorder, new Handler(Looper.getMainLooper())));
    }

    private void await(String event)
    {
        await(() -> recorder.events.contains(event));
    }

    private static void await(BooleanSupplier condition)
    {
        // Deadline 10 seconds away; the assertion fails the test once it passes.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the callbacks posted to the main looper so far.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Writes each callback down as a short line; callbacks arrive on the main looper. */
    private static final class Recorder implements TablerListener
    {
        final List<String> events = new ArrayList<>();

        @Override public void onReady() { events.add("ready"); }
        @Override public void onError() { events.add("error"); }
        @Override public void onDisconnected() { events.add("disconnected"); }
        @Override public void onRoomDetails(String roomId, List<MatchPlayer> players) { events.add("details:" + ids(players)); }
        @Override public void onPlayerJoined(MatchPlayer player) { events.add("joined:" + player.userId + ":" + player.getType()); }
        @Override public void onPlayerLeft(MatchPlayer player) { events.add("left:" + player.userId); }
        @Override public void onTimeLeft(int timeLeftMs) { events.add("timeLeft:" + timeLeftMs); }
        @Override public void onRoomLockCanceled() { events.add("lockCanceled"); }
        /**
         * Only the event is recorded, not the seed value, so the expected list does not depend on
         * it.
         */
        @Override public void onRandomSeed(int seed) { events.add("seed"); }
        @Override public void onGameStarted() { events.add("started"); }
        @Override public void onUserFinished() { events.add("userFinished"); }
        @Override public void onGameFinished(List<MatchPlayer> results) { events.add("finished:" + results.size()); }
        @Override public void onTcpBroadcast(byte[] buffer, String userId) { events.add("tcp:" + userId + ":" + new String(buffer)); }
        @Override public void onUdpBroadcast(byte[] buffer, String userId) { events.add("udp:" + userId + ":" + new String(buffer)); }
        @Override public void onSyncEventFired(String eventName, EventReason reason) { events.add("sync:" + eventName + ":" + reason); }
        @Override public void onPlayerUpdated(MatchPlayer player) { events.add("updated:" + player.userId); }

        @Override
        public void onRoomPulse(List<PlayerState> playerStates)
        {
            final StringBuilder line = new StringBuilder("pulse:");
            for (PlayerState state : playerStates) {
                // Every entry ends with a comma, the last one included, e.g.
                // "pulse:u1=12.5,bot-1=…,".
                line.append(state.userId).append('=').append(state.score).append(',');
            }
            events.add(line.toString());
        }

        private static String ids(List<MatchPlayer> players)
        {
            final StringBuilder ids = new StringBuilder();
            for (MatchPlayer player : players) {
                // Joins the ids with commas and no trailing comma, e.g. "u1" for one player.
                ids.append(ids.length() > 0 ? "," : "").append(player.userId);
            }
            return ids.toString();
        }
    }
}
