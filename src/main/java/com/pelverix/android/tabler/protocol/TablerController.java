/*
 * Runs one client session against a room server. Outgoing requests are built as string-keyed
 * payload maps and sent through a TablerConnection that signs them. Incoming messages arrive in
 * the ConnectionCallbacks defined in the constructor, which validate them, parse player and peer
 * data, and report to the TablerListener. Room details and room updates also feed a
 * BroadcastSender, which keeps the UDP peer list and is started once the room's magic and id are
 * known. Most paths check isConnected first, failure callbacks report onError and then call
 * disconnect, and sends are dropped until connect has opened the connection.
 */
package com.pelverix.android.tabler.protocol;

import android.os.Handler;

import com.pelverix.android.open.NPLog;
import com.pelverix.android.model.EventReason;
import com.pelverix.android.model.FinishReason;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.model.PlayerState;
import com.pelverix.android.model.PlayerType;
import com.pelverix.android.model.TablerListener;
import com.pelverix.android.tabler.udp.EncodeException;
import com.pelverix.android.tabler.udp.EndpointCodec;
import com.pelverix.android.tabler.udp.RemotePeer;
import com.pelverix.android.tabler.protocol.validation.InvalidMessageException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TablerController
{
    /**
     * Receives every session event; the constructor guarantees it is non-null.
     */
    private final TablerListener listener;
    /**
     * Carries signed outgoing messages and delivers incoming ones; its connected state is what
     * isConnected reports.
     */
    private final TablerConnection connection;
    /**
     * Assigned after connection is built, which is why disconnect checks it for null.
     */
    private final BroadcastSender broadcaster;
    /**
     * Shared by the connection and the broadcaster, and also used by sendUserFinished to post its
     * local notification.
     */
    private final Handler handler;
    private final String userId;
    private final String deviceId;
    /**
     * Stored only to fill the Connect payload, together with userId, deviceId and gameId.
     */
    private final int buildNumber;
    private final int gameId;

    /**
     * Only the listener is null-checked. gameKey, userId and sessionToken go into the message
     * signer, and the other values are kept for the Connect payload.
     */
    public TablerController(String gameKey, int gameId, String userId,
                            String sessionToken, String deviceId,
                            int buildNumber, Transport transport,
                            TablerListener listener)
    {
        if (listener == null) {
            throw new NullPointerException("Listener can't be null");
        }

        this.listener = listener;
        this.gameId = gameId;
        this.buildNumber = buildNumber;
        this.userId = userId;
        this.deviceId = deviceId;
        handler = ByteUtil.createHandler("NPTablerController");
        connection = new TablerConnection(transport, new TablerMessageSigner(userId, sessionToken, gameKey), new ConnectionCallbacks()
        {
            @Override
            public final void onMessage(TablerMessage message)
            {
                // Messages that arrive after a disconnect are dropped before any validation or
                // parsing.
                if (!TablerController.this.isConnected()) {
                    return;
                }

                // Validation runs before any payload field is cast below, so a message that fails
                // it ends the session instead of reaching the listener.
                try {
                    MessageValidator.validate(message);
                } catch (InvalidMessageException e) {
                    NPLog.i("[TablerController] received invalid message" + e);
                    if (TablerController.this.isConnected()) {
                      TablerController.this.listener.onError();
                    }
                    TablerController.this.disconnect();
                    return;
                }

                final Map<String, Object> payload = message.getPayload();
                switch (message.getType()) {
                    case RoomDetails: {
                        // The room magic goes to the connection first; it is passed to the
                        // broadcaster again when the broadcaster is started.
                        final int magic = (Integer)payload.get("magic");
                        connection.setMagic(magic);
                        final String roomId = (String)payload.get("roomGuId");
                        // The same players list is walked twice: once into MatchPlayer objects for
                        // the listener and once into RemotePeer entries for UDP.
                        final List<Map<String, Object>> playersPayload = (List<Map<String, Object>>)payload.get("players");
                        if (TablerController.this.isConnected()) {
                            final List<MatchPlayer> players = new ArrayList<MatchPlayer>(playersPayload.size());
                            for (Map<String, Object> playerPayload : playersPayload) {
                                // parsePlayer reads only profile fields; the UDP fields of the
                                // same map are read separately by parseConnectionInfo.
                                players.add(parsePlayer(playerPayload));
                            }
                            listener.onRoomDetails(roomId, players);
                        }
                        // Peer entries are built even if the connection closed while players were
                        // being reported; only starting the broadcaster is gated.
                        final List<RemotePeer> remotePeers = new ArrayList<RemotePeer>(playersPayload.size());
                        for (final Map<String, Object> playerPayload : playersPayload) {
                            remotePeers.add(parseConnectionInfo(playerPayload));
                        }
                        if (TablerController.this.isConnected()) {
                            // The client's own endpoint is encoded from the connection's public
                            // address alone, with no private address, and peers are added only
                            // after start.
                            broadcaster.start(EndpointCodec.encode(connection.getPublicAddress(), null), magic, roomId);
                            for (final RemotePeer peer : remotePeers) {
                                broadcaster.addPeer(peer);
                            }
                        }
                        break;
                    }

                    case RoomUpdate: {
                        // updateType decides whether the player's peer entry is added, refreshed
                        // or removed; these broadcaster changes happen whether or not the
                        // connection is still open.
                        final RoomUpdateType updateType = RoomUpdateType.fromCode((Integer)payload.get("updateType"));
                        final Map<String, Object> playerPayload = (Map<String, Object>)payload.get("player");
                        switch (updateType) {
                            case Joined:
                                if (TablerController.this.isConnected()) {
                                    listener.onPlayerJoined(parsePlayer(playerPayload));
                                }
                                // The joining player is reported to the listener before its peer
                                // is added.
                                broadcaster.addPeer(parseConnectionInfo(playerPayload));
                                break;

                            case Left:
                                if (TablerController.this.isConnected()) {
                                    listener.onPlayerLeft(parsePlayer(playerPayload));
                                }
                                // A departing peer is removed by its magic value, the same value
                                // parseConnectionInfo gives its RemotePeer.
                                broadcaster.removePeer((int)playerPayload.get("magic"));
                                break;

                            // Here the peer entry is refreshed before the listener hears of the
                            // update, the reverse of the Joined order.
                            case PlayerUpdated:
                                broadcaster.addPeer(parseConnectionInfo(playerPayload));
                                if (TablerController.this.isConnected()) {
                                    listener.onPlayerUpdated(parsePlayer(playerPayload));
                                }
                                break;

                            default:
                                NPLog.i("[TablerController] Received room update " + payload + "of unknown type" + updateType);
                        }

                        break;
                    }

                    case RoomLocked: {
                        // Forwarded without a second connection check, relying on the check at the
                        // top of onMessage.
                        listener.onTimeLeft((int)payload.get("timeLeftMs"));
                        break;
                    }

                    case RoomLockCanceled: {
                        if (TablerController.this.isConnected()) {
                            listener.onRoomLockCanceled();
                        }
                        break;
                    }

                    case RandomSeedSet: {
                        if (TablerController.this.isConnected()) {
                            listener.onRandomSeed((int)payload.get("seed"));
                        }
                        break;
                    }

                    case GameStarted: {
                        if (TablerController.this.isConnected()) {
                            listener.onGameStarted();
                        }
                        break;
                    }

                    case UserTCPBroadcast: {
                        if (TablerController.this.isConnected()){
                            listener.onTcpBroadcast((byte[])payload.get("buffer"), (String)payload.get("userId"));
                        }
                        break;
                    }

                    case RoomPulse: {
                        if (TablerController.this.isConnected()) {
                          final List<PlayerState> playerStates;
                          final List<Map<String, Object>> playerStatesPayload = (List<Map<String, Object>>) payload.get("playerState");
                          playerStates = new ArrayList<PlayerState>(playerStatesPayload.size());
                          for (Map<String, Object> playerStatePayload : playerStatesPayload) {
                              // Each entry becomes a PlayerState: the state code is mapped through
                              // FinishReason.fromCode and the score must arrive boxed as a Float.
                              playerStates.add(new PlayerState((String) playerStatePayload.get("userId"),
                                      FinishReason.fromCode((Integer) playerStatePayload.get("state")),
                                      (Float) playerStatePayload.get("score")));
                          }
                          listener.onRoomPulse(playerStates);
                        }
                        break;
                    }

                    case SyncEventFired: {
                        if (TablerController.this.isConnected()) {
                            // The reason code is converted through EventReason.fromCode, and
                            // eventName is passed on as received.
                            listener.onSyncEventFired((String)payload.get("eventName"), EventReason.fromCode((Integer)payload.get("reason")));
                        }
                        break;
                    }

                    case GameFinished: {
                        if (TablerController.this.isConnected()) {
                            final List<MatchPlayer> players;
                            final List<Map<String, Object>> playersPayload = (List<Map<String, Object>>) payload.get("results");
                            players = new ArrayList<MatchPlayer>(playersPayload.size());
                            for (Map<String, Object> playerPayload : playersPayload) {
                                players.add(parsePlayer(playerPayload));
                            }
                            listener.onGameFinished(players);
                        }
                        break;
                    }

                    case Error: {
                        // Code 200 maps to GAME_OVER and ends the session without onError. Any
                        // other code, for example 500, makes fromCode return null, so the error is
                        // reported and logged. Both paths then disconnect.
                        final int errorCode = (int)payload.get("errorCode");
                        if (ErrorCode.fromCode(errorCode) != ErrorCode.GAME_OVER) {
                            if (TablerController.this.isConnected()) {
                                listener.onError();
                            }
                            NPLog.e("[TablerController] Encountered error " + errorCode);
                        }
                        disconnect();
                        break;
                    }

                    // Needs no action beyond having passed validation.
                    case HeartBeat: {
                        break;
                    }

                    default:
                        NPLog.d("[TablerController] Received message " + message + " I don't handle");
                }
            }

            @Override
            public final void onClosed()
            {
                if (!TablerController.this.isConnected()) {
                    return;
                }

                // The session is torn down before onDisconnected is delivered to the listener.
                disconnect();
                TablerController.this.listener.onDisconnected();
            }

            @Override
            public final void onError()
            {
                // onError, onFailure, onTimeout, onReset and onAbort all report onError and then
                // disconnect, but only while still connected, so a failure after a disconnect is
                // not reported.
                if (!TablerController.this.isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }

            @Override
            public final void onFailure()
            {
                if (!TablerController.this.isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }

            @Override
            public final void onTimeout()
            {
                if (!TablerController.this.isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }

            @Override
            public final void onReset()
            {
                if (!TablerController.this.isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }

            @Override
            public final void onFatalError()
            {
                // Unlike the other failure callbacks, this reports the error even when the
                // connection is no longer open.
                listener.onError();
                disconnect();
            }

            @Override
            public final void onReady()
            {
                // Forwarded without a connection check.
                listener.onReady();
            }

            @Override
            public final void onAbort()
            {
                if (!TablerController.this.isConnected()) {
                    return;
                }

                listener.onError();
                disconnect();
            }
        }, handler);

        // UDP payloads from the broadcaster reach the listener only while the connection is open.
        broadcaster = new BroadcastSender(new BroadcastListener(){
                @Override
                public final void onBroadcast(byte[] buffer, String userId) {
                    if (TablerController.this.isConnected()) {
                      TablerController.this.listener.onUdpBroadcast(buffer, userId);
                    }
                }
        }, this.userId, handler);
    }

    public final void connect(String host, int port)
    {
        // Any open connection is closed before a new one is started.
        if (connection.isConnected()) {
            connection.close();
        }

        connection.connect(host, port);
    }

    public final void disconnect()
    {
        // Returns at once when already disconnected, so repeated calls, including calls from
        // several callbacks, close and stop things only once.
        if (!isConnected()) {
            return;
        }

        connection.close();
        if (broadcaster != null) {
            broadcaster.stop();
        }

        NPLog.i("[TablerController] Disconnected");
    }

    public final boolean isConnected()
    {
        return connection != null && connection.isConnected();
    }

    public final void joinTournament(int tournamentId)
    {
        sendConnect(tournamentId, null);
    }

    public final void joinTournamentMatch(int tournamentId, int matchId)
    {
        sendConnect(tournamentId, matchId);
    }

    public final void sendScoreUpdate(float score)
    {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        // The score is stored boxed as a Float; encoding is left to the connection.
        payload.put("score", score);
        sendMessage(new TablerMessage(MessageType.ScoreUpdate, payload));
    }

    public final void sendUserFinished(FinishReason reason)
    {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("reason", reason.getCode());
        sendMessage(new TablerMessage(MessageType.UserFinishedPlaying, payload));

        // The local onUserFinished notice is posted to the handler rather than called directly,
        // and the connection is checked again when it runs, so a disconnect in between suppresses
        // it.
        if (isConnected()) {
            handler.post(new Runnable(){
                @Override
                public final void run()
                {
                    if (!TablerController.this.isConnected()) {
                        return;
                    }
                    listener.onUserFinished();
                }
            });
        }
    }

    public final void sendTcpBroadcast(byte[] buffer)
    {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("buffer", buffer);
        sendMessage(new TablerMessage(MessageType.UserTCPBroadcast, payload));
    }

    public final void sendUdpBroadcast(byte[] payload)
    {
        // No-op before connect and until the broadcaster reports ready.
        if (!isConnected()) {
            return;
        }

        if (!broadcaster.isReady()) {
            return;
        }

        try {
            if (!isConnected()) {
                return;
            }

            broadcaster.send(payload);
        } catch (EncodeException e) {
            // Encoding failures are logged here and do not propagate, so the caller gets no
            // signal.
            NPLog.e("[TablerController] Failed to encode broadcast " + ByteUtil.describe(payload) + " due to " + e);
        }
    }

    public final void registerSyncEvent(String eventName, int timeoutSecs)
    {
        final Map<String, Object> payload = new HashMap<String, Object>();
        // Seconds become milliseconds in int arithmetic: 15 becomes 15000, and values above
        // 2147483 overflow.
        final int timeoutMs = timeoutSecs * 1000;
        payload.put("eventName", eventName);
        payload.put("timeoutMs", timeoutMs);
        sendMessage(new TablerMessage(MessageType.SyncEventRegister, payload));
    }

    public final void sendSyncEventAck(String eventName)
    {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("eventName", eventName);
        sendMessage(new TablerMessage(MessageType.SyncEventAck, payload));
    }

    public final void sendScoreModifier(float modifier, String recorderId)
    {
        sendRecordingControl(RecordingAction.ScoreModifier, recorderId, modifier);
    }

    public final void sendRecordingStop(String recorderId)
    {
        // Built inline rather than through sendRecordingControl, so the Stop message has no delta
        // key at all.
        final HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("type", RecordingAction.Stop.getCode());
        payload.put("recordingUserId", recorderId);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

    public final void rewindRecording(int durationMs, String recorderId)
    {
        // Both rewind variants send the same Rewind message; the int argument is widened to float,
        // so 2500 becomes 2500.0 in delta.
        sendRewindRecording(durationMs, recorderId);
    }

    public final void rewindRecordingFrom(int initialTsMs, String recorderId)
    {
        sendRewindRecording(initialTsMs, recorderId);
    }

    public final void sendRecordingPause(String recorderId)
    {
        // Pause and Resume put a null delta into the map, which HashMap accepts.
        sendRecordingControl(RecordingAction.Pause, recorderId, null);
    }

    public final void sendRecordingResume(String recorderId)
    {
        sendRecordingControl(RecordingAction.Resume, recorderId, null);
    }

    public final void fastForwardRecording(int durationMs, String recorderId)
    {
        // The duration travels as a float delta: 3000 ms becomes 3000.0.
        sendRecordingControl(RecordingAction.FastForward, recorderId, (float) durationMs);
    }

    /**
     * Tournament joins leave the matchId key out entirely rather than sending null; match joins
     * include it.
     */
    private void sendConnect(int tournamentId, Integer matchId)
    {
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("userId", userId);
        payload.put("platform", Platform.Android.getCode());
        payload.put("gameId", gameId);
        payload.put("buildNumber", buildNumber);
        payload.put("deviceId", deviceId);
        payload.put("tournamentId", tournamentId);
        if (matchId != null) {
            payload.put("matchId", matchId);
        }
        sendMessage(new TablerMessage(MessageType.Connect, payload));
    }

    private void sendMessage(TablerMessage message)
    {
        // Every outgoing request passes through here, so sends made while disconnected are logged
        // and dropped rather than queued.
        if (!isConnected()) {
            NPLog.e("[TablerController] Trying to send " + message + " while not connected");
            return;
        }

        connection.send(message);
    }

    private void sendRewindRecording(float timeMs, String recorderId)
    {
        sendRecordingControl(RecordingAction.Rewind, recorderId, timeMs);
    }

    private void sendRecordingControl(RecordingAction action, String recorderId, Object value)
    {
        final HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("type", action.getCode());
        payload.put("recordingUserId", recorderId);
        payload.put("delta", value);
        sendMessage(new TablerMessage(MessageType.RecordingControl, payload));
    }

    private static RemotePeer parseConnectionInfo(Map<String, Object> payload)
    {
        // magic must be present, because unboxing a missing value throws; the host, port and user
        // id entries may be absent.
        final int magic = (int)payload.get("magic");
        final String publicUdpHost = (String)payload.get("publicUdpHost");
        final Integer publicUdpPort = (Integer)payload.get("publicUdpPort");
        final String privateUdpHost = (String)payload.get("privateUdpHost");
        final Integer privateUdpPort = (Integer)payload.get("privateUdpPort");
        final String userId = (String)payload.get("userId");

        InetSocketAddress publicAddress = null;
        InetSocketAddress privateAddress = null;

        // An address is built only when both its host and port are present; otherwise that side is
        // passed to EndpointCodec.encode as null. InetSocketAddress may resolve the host name
        // here, which can block.
        if (publicUdpHost != null && publicUdpPort != null) {
            publicAddress = new InetSocketAddress(publicUdpHost, publicUdpPort);
        }

        if (privateUdpHost != null && privateUdpPort != null) {
            privateAddress = new InetSocketAddress(privateUdpHost, privateUdpPort);
        }

        // Both addresses are packed into one encoded endpoint, which RemotePeer holds together
        // with the magic and user id.
        return new RemotePeer(magic, EndpointCodec.encode(publicAddress, privateAddress), userId);
    }

    private static MatchPlayer parsePlayer(Map<String, Object> playerPayload)
    {
        final String userId = (String)playerPayload.get("userId");
        final String displayName = (String)playerPayload.get("displayName");
        final String imageUrl = (String)playerPayload.get("imageUrl");
        final String countryCode = (String)playerPayload.get("countryCode");
        // level and xp stay boxed and may be null; MatchPlayer receives xp before level.
        final Integer level = (Integer)playerPayload.get("level");
        final Integer xp = (Integer)playerPayload.get("xp");
        final PlayerType playerType = PlayerType.fromCode((Integer)playerPayload.get("type"));

        return new MatchPlayer(userId, playerType, displayName, imageUrl, countryCode, xp, level);
    }
}
