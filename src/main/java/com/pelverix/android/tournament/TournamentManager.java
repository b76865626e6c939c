/*
 * Keeps one tournament session at a time: connect() resets the per-game state, asks the web
 * service for a room address, then builds a TablerController whose events come through a
 * main-thread Handler into tablerListener. That listener keeps the players map and the started,
 * ended and finished flags current and passes each event on to every registered
 * TournamentListener. Outgoing calls such as scores, broadcasts, recording controls and sync
 * events go straight to the controller and do nothing while no controller exists. finish() and
 * disconnect() tear the session down, but currentGame and the players stay readable afterwards for
 * the results.
 */
package com.pelverix.android.tournament;

import android.os.Handler;
import android.os.Looper;

import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.model.EventReason;
import com.pelverix.android.model.FinishReason;
import com.pelverix.android.model.HandlerTablerListener;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.model.PlayerState;
import com.pelverix.android.model.TablerListener;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.RequestTask;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.tabler.protocol.TablerController;
import com.pelverix.android.tabler.protocol.Transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the tournament being played: asks the web service for the room (multiplayer/connect), joins
 * it through a TablerController and turns the room's events into TournamentListener callbacks on
 * the main thread. Everything here runs on the main thread.
 */
public final class TournamentManager {

	/** multiplayer/connect reply: the room server's address and the game's id there */
	static final class ConnectResponse {
		/**
		 * Filled by res.parse from the reply; host and port open the controller's connection and
		 * gameId goes into the controller itself.
		 */
		String host;
		int port;
		int gameId;
	}

	/** user/settings reply, of which only the game's tournaments are read here */
	static final class SettingsResponse {
		/**
		 * Null when the reply has no list; fetchTournaments turns that case into an empty list.
		 */
		List<TournamentInfo> tournaments;
	}

	public interface TournamentsCallback {
		/** @param tournaments The game's tournaments, or null on failure. */
		void onTournaments(List<TournamentInfo> tournaments);
	}

	/**
	 * Set once by init; until then getInstance logs a warning and returns null.
	 */
	private static TournamentManager instance = null;

	/**
	 * Copy-on-write, so every callback loop walks a snapshot and a listener may add or remove
	 * listeners from inside a callback without disturbing the loop in progress.
	 */
	private final List<TournamentListener> listeners = new CopyOnWriteArrayList<TournamentListener>();

	/** Players of the room by user id, in the order they arrived */
	private final Map<String, MatchPlayer> players = new LinkedHashMap<String, MatchPlayer>();

	/**
	 * Null until the first successful fetch; a failed fetch leaves the previous list in place.
	 */
	private List<TournamentInfo> tournaments = null;
	/**
	 * tablerListener reads its tournament and matchId, and the multiplayer/connect callbacks
	 * compare against it by identity to drop replies for an earlier game.
	 */
	private TournamentGame currentGame = null;
	/**
	 * Non-null from a parsed multiplayer/connect reply until disconnect; it is the test for a live
	 * session in every outgoing call and in onReady and onError.
	 */
	private TablerController controller = null;
	/**
	 * Kept so disconnect can cancel a request still in flight; cleared once its reply or failure
	 * arrives.
	 */
	private RequestTask connectRequest = null;
	/**
	 * Stored by onRandomSeed and handed out by onGameStarted; connect resets it to 0, so a game
	 * that starts without a seed event reports 0.
	 */
	private int randomSeed = 0;
	/**
	 * All three flags are reset by connect: started turns true on onGameStarted, ended turns true
	 * in finish and stays so until the next connect, currentPlayerFinished turns true on
	 * onUserFinished.
	 */
	private boolean started = false;
	private boolean ended = false;
	private boolean currentPlayerFinished = false;

	/**
	 * A second call keeps the existing instance together with its listeners and session.
	 */
	public static void init() {
		if (instance != null) {
			return;
		}
		instance = new TournamentManager();
	}

	public static TournamentManager getInstance() {
		if (instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + TournamentManager.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}

	private TournamentManager() {
	}

	/**
	 * Duplicates by equals are ignored, so a listener registered twice still hears each event
	 * once.
	 */
	public final void addListener(final TournamentListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeListener(final TournamentListener listener) {
		listeners.remove(listener);
	}

	/** @return The game's tournaments of the last fetch, or null before it. */
	public final List<TournamentInfo> getTournaments() {
		return tournaments;
	}

	/**
	 * Reads the game's tournaments from user/settings.
	 */
	public final void fetchTournaments(final TournamentsCallback callback) {
		WebServiceProvider.getInstance().fetchUserSettings(new ResponseCallback() {

			@Override
			public void onSuccess(ApiResponse res) {
				try {
					final SettingsResponse response = res.parse(SettingsResponse.class);
					tournaments = (response == null || response.tournaments == null) ? new ArrayList<TournamentInfo>() : response.tournaments;
					callback.onTournaments(tournaments);
				} catch (ResponseParseException e) {
					NPLog.e("user/settings failed to parse tournaments with error: " + e.getMessage());
					callback.onTournaments(null);
				}
			}

			@Override
			public void onFailure(Throwable e, String errorData, Integer statusCode) {
				NPLog.e("user/settings failed with error: " + e);
				callback.onTournaments(null);
			}
		});
	}

	/**
	 * Joins the game's room: the match's room when the game has a match, else the tournament's.
	 * Leaves the room of any earlier game first.
	 */
	public final void connect(final TournamentGame game) {
		// Runs before currentGame changes, so the old request is cancelled and the old controller
		// closed while they still belong to the old game.
		disconnect();
		currentGame = game;
		players.clear();
		randomSeed = 0;
		started = false;
		ended = false;
		currentPlayerFinished = false;

		final ResponseCallback callback = new ResponseCallback() {

			@Override
			public void onSuccess(ApiResponse res) {
				// A reply for a game that a later connect replaced is ignored, leaving the newer
				// session's request and controller untouched.
				if (currentGame != game) {
					return;
				}
				connectRequest = null;
				final ConnectResponse room;
				try {
					room = res.parse(ConnectResponse.class);
				} catch (ResponseParseException e) {
					NPLog.e("multiplayer/connect failed to parse response with error: " + e.getMessage());
					// A malformed reply reaches listeners exactly like a failed request, as
					// onEncounterWebServicesError with the parse exception.
					onFailure(e, null, null);
					return;
				}
				final ClientConfig config = ClientConfig.getInstance();
				final DeviceInfo deviceInfo = DeviceInfo.getInstance();
				// The listener is wrapped with a main-thread Handler, so the room's events touch
				// players and the flags on the same thread as the public methods.
				controller = new TablerController(deviceInfo.getApiSecret(), room.gameId, config.getUserId(), config.getSessionToken(), config.getDeviceId(),
						deviceInfo.getBuild(), Transport.TCP, new HandlerTablerListener(tablerListener, new Handler(Looper.getMainLooper())));
				// Joining the tournament or match waits for the controller's onReady below.
				controller.connect(room.host, room.port);
			}

			@Override
			public void onFailure(Throwable e, String errorData, Integer statusCode) {
				if (currentGame != game) {
					return;
				}
				connectRequest = null;
				NPLog.e("multiplayer/connect failed with error: " + e);
				for (final TournamentListener listener : listeners) {
					listener.onEncounterWebServicesError(e);
				}
			}
		};

		final int tournamentId = game.tournament.getTournamentId();
		// A game with a matchId connects to that match; otherwise only the tournament id is sent.
		if (game.matchId != null) {
			connectRequest = WebServiceProvider.getInstance().connectToMatch(game.matchId, tournamentId, callback);
		} else {
			connectRequest = WebServiceProvider.getInstance().connectToRoom(tournamentId, callback);
		}
	}

	/**
	 * Leaves the room (or stops asking for it) without telling the listeners.
	 */
	public final void disconnect() {
		if (connectRequest != null) {
			connectRequest.cancel();
			connectRequest = null;
		}
		if (controller != null) {
			controller.disconnect();
			controller = null;
		}
	}

	/**
	 * Ends the tournament for the current player: a player still playing forfeits. The listeners
	 * hear the end.
	 */
	public final void endTournament() {
		// Forfeit is sent only mid-game: not before the start, not after the game ended and not
		// after the player already finished. finish then notifies listeners only when the game had
		// started and not ended, so a second call, or one before the start, tells nobody.
		if (controller != null && started && !ended && !currentPlayerFinished) {
			controller.sendUserFinished(FinishReason.Forfeit);
		}
		finish();
	}

	public final void reportScore(final int score) {
		if (controller != null) {
			controller.sendScoreUpdate(score);
		}
	}

	public final void setFinishReason(final FinishReason reason) {
		if (controller != null) {
			controller.sendUserFinished(reason);
		}
	}

	public final void pushData(final byte[] data) {
		if (controller != null) {
			controller.sendTcpBroadcast(data);
		}
	}

	public final void unreliablePushData(final byte[] data) {
		if (controller != null) {
			controller.sendUdpBroadcast(data);
		}
	}

	public final void registerSyncEvent(final String eventName, final int timeoutSecs) {
		if (controller != null) {
			controller.registerSyncEvent(eventName, timeoutSecs);
		}
	}

	public final void modifyScore(final int modifier, final String userId) {
		if (controller != null) {
			controller.sendScoreModifier(modifier, userId);
		}
	}

	public final void pauseRecording(final String userId) {
		if (controller != null) {
			controller.sendRecordingPause(userId);
		}
	}

	public final void resumeRecording(final String userId) {
		if (controller != null) {
			controller.sendRecordingResume(userId);
		}
	}

	public final void stopRecording(final String userId) {
		if (controller != null) {
			controller.sendRecordingStop(userId);
		}
	}

	public final void rewindRecording(final int timeDeltaSecs, final String userId) {
		if (controller != null) {
			// Seconds become milliseconds for the controller, for example 5 becomes 5000; int
			// multiplication wraps for values above 2147483 seconds.
			controller.rewindRecording(timeDeltaSecs * 1000, userId);
		}
	}

	public final void fastForwardRecording(final int timeDeltaSecs, final String userId) {
		if (controller != null) {
			controller.fastForwardRecording(timeDeltaSecs * 1000, userId);
		}
	}

	/** @return The tournament of the last connect, kept after it ends for the results. */
	public final TournamentInfo getCurrentTournament() {
		return (currentGame == null) ? null : currentGame.tournament;
	}

	/** @return The game of the last connect, kept after it ends for the results. */
	public final TournamentGame getCurrentGame() {
		return currentGame;
	}

	/** @return Every player of the room, the current player included. */
	public final List<MatchPlayer> getPlayers() {
		// A new list in arrival order, so sorting or editing it leaves the map alone; the
		// MatchPlayer objects in it are the stored ones.
		return new ArrayList<MatchPlayer>(players.values());
	}

	/** @return Every player of the room, the highest score first; players without a score last. */
	public final List<MatchPlayer> getRankedPlayers() {
		final List<MatchPlayer> ranked = getPlayers();
		Collections.sort(ranked, new Comparator<MatchPlayer>() {

			@Override
			public int compare(final MatchPlayer lhs, final MatchPlayer rhs) {
				final Float left = lhs.getScore();
				final Float right = rhs.getScore();
				if (left == null || right == null) {
					return (left == null ? 1 : 0) - (right == null ? 1 : 0);
				}
				return right.compareTo(left);
			}
		});
		return ranked;
	}

	public final MatchPlayer getPlayer(final String userId) {
		return players.get(userId);
	}

	/** @return True from the game's start until it ends. */
	public final boolean isInTournament() {
		return started && !ended;
	}

	/** @return True while the current player is still playing the game. */
	public final boolean isTournamentActive() {
		return isInTournament() && !currentPlayerFinished;
	}

	public final boolean hasEnded() {
		return ended;
	}

	public final boolean canForfeit() {
		// Same condition as isTournamentActive: endTournament sends a forfeit under the same flags
		// while a controller exists.
		return isTournamentActive();
	}

	private void finish() {
		// Read before ended is set, because setting ended makes isInTournament false; this keeps
		// onTournamentEnd from firing twice or for a game that never started.
		final boolean wasInTournament = isInTournament();
		ended = true;
		disconnect();
		if (wasInTournament) {
			for (final TournamentListener listener : listeners) {
				listener.onTournamentEnd();
			}
		}
	}

	/** Hears the room on the main thread (through a HandlerTablerListener). */
	private final TablerListener tablerListener = new TablerListener() {

		@Override
		public void onReady() {
			// A null controller means disconnect already ran, so a late ready event joins nothing.
			if (controller == null) {
				return;
			}
			// currentGame is set here, since controller is only created in a connect callback for
			// the game currentGame still holds.
			if (currentGame.matchId != null) {
				controller.joinTournamentMatch(currentGame.tournament.getTournamentId(), currentGame.matchId);
			} else {
				controller.joinTournament(currentGame.tournament.getTournamentId());
			}
		}

		@Override
		public void onError() {
			// Errors arriving after disconnect or finish, which both leave controller null, are
			// not reported.
			if (controller == null) {
				return;
			}
			for (final TournamentListener listener : listeners) {
				listener.onEncounterTablerError();
			}
		}

		@Override
		public void onDisconnected() {
			// A drop after the game ended is expected; before that it goes through onError and is
			// reported while a controller exists.
			if (!ended) {
				onError();
			}
		}

		@Override
		public void onRoomDetails(final String roomId, final List<MatchPlayer> roomPlayers) {
			// Room details replace the whole map, so players from an earlier room do not remain.
			players.clear();
			for (final MatchPlayer player : roomPlayers) {
				players.put(player.userId, player);
			}
			for (final TournamentListener listener : listeners) {
				listener.onEnterRoom(roomId, roomPlayers);
			}
		}

		@Override
		public void onPlayerJoined(final MatchPlayer player) {
			// A user id already present keeps its original place in the LinkedHashMap but now maps
			// to the new object.
			players.put(player.userId, player);
			for (final TournamentListener listener : listeners) {
				listener.onReceivePlayerEnteredRoom(player);
			}
		}

		@Override
		public void onPlayerLeft(final MatchPlayer player) {
			// Listeners get the stored object when the player was known, so they see its last
			// pulse-updated state rather than the event's object.
			final MatchPlayer left = players.remove(player.userId);
			for (final TournamentListener listener : listeners) {
				listener.onReceivePlayerLeftRoom(left != null ? left : player);
			}
		}

		@Override
		public void onPlayerUpdated(final MatchPlayer player) {
			final MatchPlayer old = players.put(player.userId, player);
			for (final TournamentListener listener : listeners) {
				listener.onReceivePlayerTypeUpdate(old != null ? old : player, player);
			}
		}

		@Override
		public void onTimeLeft(final int millis) {
			for (final TournamentListener listener : listeners) {
				listener.onReceiveRoomLocked(millis);
			}
		}

		@Override
		public void onRoomLockCanceled() {
			for (final TournamentListener listener : listeners) {
				listener.onReceiveRoomLockCanceled();
			}
		}

		@Override
		public void onRandomSeed(final int seed) {
			// Only stored here; listeners get it with onTournamentStart.
			randomSeed = seed;
		}

		@Override
		public void onGameStarted() {
			started = true;
			for (final TournamentListener listener : listeners) {
				listener.onTournamentStart(randomSeed);
			}
		}

		@Override
		public void onUserFinished() {
			// isTournamentActive turns false while isInTournament stays true until onGameFinished
			// ends the game for everyone.
			currentPlayerFinished = true;
			for (final TournamentListener listener : listeners) {
				listener.onCurrentPlayerFinished();
			}
		}

		@Override
		public void onGameFinished(final List<MatchPlayer> results) {
			// The results list is not kept; final scores are read from the players map, last
			// updated by room pulses.
			finish();
		}

		@Override
		public void onTcpBroadcast(final byte[] data, final String userId) {
			final MatchPlayer sender = players.get(userId);
			for (final TournamentListener listener : listeners) {
				listener.onReceiveReliableCustomMessage(data, sender);
			}
		}

		@Override
		public void onUdpBroadcast(final byte[] data, final String userId) {
			final MatchPlayer sender = players.get(userId);
			for (final TournamentListener listener : listeners) {
				listener.onReceiveUnreliableCustomMessage(data, sender);
			}
		}

		@Override
		public void onRoomPulse(final List<PlayerState> states) {
			// States for user ids not in the map are skipped; listeners hear one pulse per event
			// even when nothing matched.
			for (final PlayerState state : states) {
				final MatchPlayer player = players.get(state.userId);
				if (player != null) {
					player.update(state);
				}
			}
			for (final TournamentListener listener : listeners) {
				listener.onReceiveTournamentPulse();
			}
		}

		@Override
		public void onSyncEventFired(final String eventName, final EventReason reason) {
			// The acknowledgement goes out before listeners react, and only while a controller
			// exists.
			if (controller != null) {
				controller.sendSyncEventAck(eventName);
			}
			for (final TournamentListener listener : listeners) {
				listener.onFireSyncEvent(eventName, reason);
			}
		}
	};
}
