/*
 * Runs TournamentManager end to end against a StandInServer that each test starts fresh. setUp
 * starts the server and sets its game key to the device's API secret. It then registers a session,
 * initialises the profile, tournament and challenge managers, and attaches one listener that
 * appends callback names to heard and counts pulses. Each test picks a tournament by game mode
 * through tournament(), connects, and waits in awaitStart for exactly one start. It then reports a
 * score and finishes, and checks the manager's players or the server's challenge lists. tearDown
 * detaches the listener and disconnects, so the next test begins with no connection.
 */
package com.pelverix.android.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.Gson;
import com.pelverix.android.Nextpeer;
import com.pelverix.android.StandIn;
import com.pelverix.android.challenges.ChallengeManager;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.challenges.ChallengeMatchUser;
import com.pelverix.android.challenges.NPMatchUserStatus;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.model.FinishReason;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.model.PlayerState;
import com.pelverix.android.model.TablerListener;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.tabler.protocol.TablerController;
import com.pelverix.android.tabler.protocol.Transport;
import com.pelverix.android.ui.ranking.RankingOverlayManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;
import server.State;

@RunWith(RobolectricTestRunner.class)
public class TournamentManagerTest
{
	private StandInServer server;
	private TournamentManager manager;
	/**
	 * Callback names in the order they arrived. Tests compare its toString, so a second start, an
	 * error callback or a missing end changes the text, e.g. "[start, end]" becomes "[start,
	 * tabler error]".
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Pulses are counted apart from heard because they arrive repeatedly, and the tests only need
	 * to know that at least one came.
	 */
	private final AtomicInteger pulses = new AtomicInteger();

	private final TournamentListener listener = new TournamentListener()
	{
		@Override
		public void onTournamentStart(int randomSeed)
		{
			heard.add("start");
		}

		@Override
		public void onReceiveTournamentPulse()
		{
			pulses.incrementAndGet();
		}

		@Override
		public void onTournamentEnd()
		{
			heard.add("end");
		}

		@Override
		public void onEncounterTablerError()
		{
			heard.add("tabler error");
		}

		@Override
		public void onEncounterWebServicesError(Throwable error)
		{
			heard.add("web error");
		}
	};

	@Before
	public void setUp() throws Exception
	{
		server = StandIn.start();
		// The key is set before registerSession, so the session and every later request happen
		// with the server holding the device's own API secret.
		server.state.gameKey = DeviceInfo.getInstance().getApiSecret();
		ProfileManager.init();
		StandIn.registerSession();
		TournamentManager.init();
		ChallengeManager.init();
		// getInstance returns the instance that init made just above, so the listener is attached
		// to the manager the tests use.
		manager = TournamentManager.getInstance();
		manager.addListener(listener);
	}

	@After
	public void tearDown()
	{
		manager.removeListener(listener);
		// Runs after every test, failed ones too, so a connection left open by one test cannot
		// feed callbacks into the next.
		manager.disconnect();
	}

	/**
	 * Fetches the tournament list, waits until the callback has stored it, and returns the first
	 * tournament of the given mode. If there is none it throws AssertionError, so the test fails
	 * here instead of passing on a null.
	 */
	private TournamentInfo tournament(NPTournamentGameModeType mode) throws InterruptedException
	{
		final AtomicReference<List<TournamentInfo>> list = new AtomicReference<List<TournamentInfo>>();
		manager.fetchTournaments(tournaments -> list.set(tournaments));
		assertTrue(StandIn.await(() -> list.get() != null));
		for (TournamentInfo tournament : list.get())
		{
			if (tournament.getGameModeType() == mode)
			{
				return tournament;
			}
		}
		throw new AssertionError("no " + mode + " tournament");
	}

	/** Waits for the game to start (the room server's bot wait and lock take about 5 s). */
	private void awaitStart() throws InterruptedException
	{
		assertTrue(StandIn.await(() -> !heard.isEmpty()));
		// An exact "[start]" proves start came once and that no error callback came before it.
		assertEquals("[start]", heard.toString());
	}

	@Test
	public void randomTournamentStartsPulsesTheReportedScoreAndEnds() throws Exception
	{
		// A Random game takes no buddy list and no match id, so both are null.
		manager.connect(new TournamentGame(tournament(NPTournamentGameModeType.NPSyncMode), TournamentGame.TournamentType.Random, null, null));
		awaitStart();
		assertTrue(manager.isInTournament());
		assertEquals(2, manager.getPlayers().size());

		manager.reportScore(4200);
		// The await below re-reads getScore on this same object, so it passes only if the manager
		// updates this MatchPlayer in place from the pulses.
		final MatchPlayer me = manager.getPlayer(ClientConfig.getInstance().getUserId());
		// The null check comes first because the score is a boxed value that is null before the
		// first pulse carries it, and comparing a null with 4200f would throw on unboxing.
		assertTrue(StandIn.await(() -> me.getScore() != null && me.getScore() == 4200f));
		assertTrue(pulses.get() > 0);
		// After a score of 4200, the ranked list puts the current player at index 0, ahead of the
		// other player in the room.
		assertTrue(manager.getRankedPlayers().get(0).isCurrentPlayer());

		manager.setFinishReason(FinishReason.Finished);
		assertTrue(StandIn.await(() -> heard.contains("end")));
		assertEquals("[start, end]", heard.toString());
		// Once the end callback has come, hasEnded and isInTournament must disagree: ended is true
		// and in-tournament is false.
		assertTrue(manager.hasEnded());
		assertFalse(manager.isInTournament());
	}

	@Test
	public void challengeForABuddyIsInBothListsAndKeepsTheScorePlayed() throws Exception
	{
		// Both are saved because the test switches ClientConfig to the buddy's identity for a
		// while and must switch back.
		final String me = ClientConfig.getInstance().getUserId();
		final String myToken = ClientConfig.getInstance().getSessionToken();
		final State.User buddy = server.state.register();
		final TournamentInfo tournament = tournament(NPTournamentGameModeType.NPAsyncMode);

		final AtomicReference<ChallengeMatch> created = new AtomicReference<ChallengeMatch>();
		final List<String> buddies = new ArrayList<String>();
		buddies.add(buddy.userId);
		// The challenge names one buddy in the async-mode tournament. The returned match id ties
		// the later game to this challenge.
		ChallengeManager.getInstance().create(buddies, tournament, match -> created.set(match));
		assertTrue(StandIn.await(() -> created.get() != null));
		final int matchId = created.get().getMatchId();

		// As the buddy, fetch lists the match as the buddy's session sees it. The finally block
		// restores this player even when the assertion fails, so the game below runs under the
		// right user.
		ClientConfig.getInstance().setUserId(buddy.userId);
		ClientConfig.getInstance().setSessionToken(buddy.sessionToken);
		try
		{
			assertEquals(NPMatchUserStatus.NOT_PLAYED, user(fetch(matchId), me).getStatus());
		}
		finally
		{
			ClientConfig.getInstance().setUserId(me);
			ClientConfig.getInstance().setSessionToken(myToken);
		}

		// Passing the buddy list and the match id with type Buddies makes the reported score count
		// for this challenge.
		manager.connect(new TournamentGame(tournament, TournamentGame.TournamentType.Buddies, buddies, matchId));
		awaitStart();
		manager.reportScore(77);
		manager.setFinishReason(FinishReason.Finished);
		assertTrue(StandIn.await(() -> heard.contains("end")));

		// After the game, this player's entry is PLAYED with exactly 77, while the buddy's entry
		// is still NOT_PLAYED.
		final ChallengeMatch played = fetch(matchId);
		assertEquals(NPMatchUserStatus.PLAYED, user(played, me).getStatus());
		assertEquals(77f, user(played, me).getScore(), 0f);
		assertEquals(NPMatchUserStatus.NOT_PLAYED, user(played, buddy.userId).getStatus());
	}

	@Test
	public void aForfeitReachesTheOtherPlayerInTheRoomAsForfeit() throws Exception
	{
		StandIn.initializeGame();
		RankingOverlayManager.initialize(RuntimeEnvironment.getApplication());
		final TournamentInfo tournament = tournament(NPTournamentGameModeType.NPSyncMode);
		final String me = ClientConfig.getInstance().getUserId();

		// The other player's device asks the web service for the room first, under its own session.
		final State.User other = server.state.register();
		// The other user calls multiplayer/connect under its own session token. The response gives
		// the gameId, host and port that its TablerController needs.
		final TournamentManager.ConnectResponse room = new Gson().fromJson(StandIn.call(other.sessionToken, "multiplayer/connect", "{\"tournamentId\":" + tournament.getTournamentId() + "}"),
				TournamentManager.ConnectResponse.class);
		// It hears the Tabler callbacks by name, and in the room's pulses my state once I stop playing.
		final List<String> otherHeard = new CopyOnWriteArrayList<String>();
		final List<FinishReason> myStates = new CopyOnWriteArrayList<FinishReason>();
		// The other device's TablerListener is a dynamic proxy. Every callback's method name goes
		// to otherHeard. For onRoomPulse, args[0] is the list of PlayerState, and only this
		// player's states other than InPlay are kept, so myStates stays empty until this player
		// stops playing.
		final TablerController otherDevice = new TablerController(DeviceInfo.getInstance().getApiSecret(), room.gameId, other.userId, other.sessionToken,
				"other-device", DeviceInfo.getInstance().getBuild(), Transport.TCP, (TablerListener) Proxy.newProxyInstance(TablerListener.class.getClassLoader(),
				new Class<?>[] { TablerListener.class }, (proxy, method, args) -> {
					otherHeard.add(method.getName());
					if (method.getName().equals("onRoomPulse"))
					{
						for (PlayerState state : (List<PlayerState>) args[0])
						{
							if (state.userId.equals(me) && state.state != FinishReason.InPlay)
							{
								myStates.add(state.state);
							}
						}
					}
					return null;
				}));
		try
		{
			// The other device connects, waits for onReady, joins and waits for onRoomDetails. All
			// of this happens before this player connects, so both are in the same room when the
			// game starts.
			otherDevice.connect(room.host, room.port);
			assertTrue(StandIn.await(() -> otherHeard.contains("onReady")));
			otherDevice.joinTournament(tournament.getTournamentId());
			assertTrue(StandIn.await(() -> otherHeard.contains("onRoomDetails")));

			// The loopers are snapshotted before connecting. The connection's looper can then be
			// found below as a new looper on a thread named NPTablerController.
			final Set<Looper> loopers = new HashSet<Looper>(ShadowLooper.getAllLoopers());
			manager.connect(new TournamentGame(tournament, TournamentGame.TournamentType.Random, null, null));
			awaitStart();
			assertEquals(2, manager.getPlayers().size());
			assertTrue(manager.getPlayer(other.userId) != null);

			// My connection's thread is busy, as on a slow device, while the game forfeits.
			final Looper connectionThread = ShadowLooper.getAllLoopers().stream()
					.filter(looper -> !loopers.contains(looper) && looper.getThread().getName().equals("NPTablerController")).findFirst().get();
			// The forfeit is issued while that looper is paused and delivered only after it
			// resumes. The other device's first non-InPlay state for this player must still be
			// Forfeit.
			ShadowLooper.pauseLooper(connectionThread);
			Nextpeer.reportForfeitForCurrentTournament();
			ShadowLooper.unPauseLooper(connectionThread);
			assertTrue(StandIn.await(() -> !myStates.isEmpty()));
			assertEquals(FinishReason.Forfeit, myStates.get(0));
		}
		finally
		{
			// Runs even when an assertion fails, so the other device's connection never outlives
			// the test.
			otherDevice.disconnect();
		}
	}

	/**
	 * Lists this session's matches and returns the one with the given id. It throws AssertionError
	 * when the id is not listed.
	 */
	private static ChallengeMatch fetch(int matchId) throws InterruptedException
	{
		final AtomicReference<List<ChallengeMatch>> matches = new AtomicReference<List<ChallengeMatch>>();
		ChallengeManager.getInstance().fetchMatches(list -> matches.set(list));
		assertTrue(StandIn.await(() -> matches.get() != null));
		for (ChallengeMatch match : matches.get())
		{
			if (match.getMatchId() == matchId)
			{
				return match;
			}
		}
		throw new AssertionError("match " + matchId + " not listed");
	}

	/**
	 * Linear search of the match's users by id. It throws AssertionError naming the match when the
	 * user is absent.
	 */
	private static ChallengeMatchUser user(ChallengeMatch match, String userId)
	{
		for (ChallengeMatchUser user : match.getUsers())
		{
			if (user.getUserId().equals(userId))
			{
				return user;
			}
		}
		throw new AssertionError(userId + " not in " + match);
	}
}
