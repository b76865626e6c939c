package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.challenges.ChallengeManager;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.events.ExitActions;
import com.pelverix.android.events.StartActions;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.model.PlayerType;
import com.pelverix.android.screenshot.ScreenshotTakerImpl;
import com.pelverix.android.tournament.NPTournamentGameModeType;
import com.pelverix.android.tournament.TournamentGame;
import com.pelverix.android.tournament.TournamentInfo;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.DisplayManager;
import com.pelverix.android.ui.elements.LoadingIndicator;
import com.pelverix.android.ui.invite.InviteDialogs;
import com.pelverix.android.ui.tournaments.ChallengesFragment;
import com.pelverix.android.ui.tournaments.TournamentLoadingFragment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;
import server.State;

/** The public API's jobs, called the way a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class NextpeerTest
{
	/** The game's listener: records what it hears. */
	static final class Game extends NextpeerListener
	{
		/**
		 * Callback names in arrival order; the thread-safe list lets await's lambda read it while
		 * callbacks add to it, and lastIndexOf on it tells which of two repeated callbacks came
		 * last.
		 */
		final List<String> heard = new CopyOnWriteArrayList<String>();
		/**
		 * Replaced on every update rather than collected, so checks always look at the newest
		 * sorted results.
		 */
		volatile NextpeerTournamentStatusInfo status;
		/**
		 * Kept so the session test can take an opponent's playerId for the score modifier.
		 */
		volatile NextpeerTournamentStartData start;

		@Override
		public void onTournamentStart(NextpeerTournamentStartData startData)
		{
			start = startData;
			heard.add("start");
		}

		@Override
		public void onTournamentEnd(NextpeerTournamentEndData endData)
		{
			heard.add("end");
		}

		@Override
		public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo info)
		{
			// Status updates only replace the field; they never go into heard.
			status = info;
		}

		@Override
		public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message)
		{
			// The payload is decoded with the platform charset, so the bytes of "hello" come back
			// as "message hello".
			heard.add("message " + new String(message.customMessage));
		}

		@Override
		public void onReceiveSynchronizedEvent(String eventName, NextpeerSynchronizedEventFire fireReason)
		{
			// Only the event name is recorded; the fire reason is ignored.
			heard.add("sync " + eventName);
		}

		@Override
		public void onNextpeerAppear()
		{
			heard.add("appear");
		}

		@Override
		public void onNextpeerReturnToGame()
		{
			heard.add("return");
		}
	}

	/**
	 * JUnit makes a new test instance per test method, so each test starts with an empty Game.
	 */
	private final Game game = new Game();
	private final Application app = RuntimeEnvironment.getApplication();

	/** Waits for the next activity the SDK starts. */
	private Intent nextStarted() throws InterruptedException
	{
		// Peeking leaves the intent queued, so the condition can be polled; getNextStartedActivity
		// then removes it, and the next call waits for a newer start. If nothing starts within 10
		// s the assertion fails.
		assertTrue(StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null));
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The game's whole session: launch opens the dashboard on the stream tab; a tournament
	 * started from the challenges tab reaches the game, which reports scores, pushes data,
	 * registers a synchronized event and reports the end, which opens the results; back then
	 * returns to the game.
	 */
	@Test
	public void aGameLaunchesPlaysATournamentAndReturns() throws Exception
	{
		// The server is shared by the whole run; this call only re-initializes the SDK's
		// singletons on this test's application.
		final StandInServer server = StandIn.start();
		// A device ABI with no native screenshot library: initialize goes on without it.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
		Nextpeer.initialize(new NextpeerConfiguration(app, "test-game-key", game));
		server.state.gameKey = DeviceInfo.getInstance().getApiSecret();
		Nextpeer.onStart();

		Nextpeer.launch();
		final Intent launched = nextStarted();
		// Launch starts NextpeerActivity rather than showing a view in the game's activity.
		assertEquals(NextpeerActivity.class.getName(), launched.getComponent().getClassName());
		// The dashboard binds the push service, which Robolectric runs only when handed its binder.
		final Intent push = new Intent(app, NextpeerPushService.class);
		// The binder mapping has to be registered before setup runs the dashboard's lifecycle, or
		// its bind is never answered.
		shadowOf(app).setComponentNameAndServiceForBindService(push.getComponent(), Robolectric.buildService(NextpeerPushService.class, push).create().get().onBind(push));
		final ActivityController<NextpeerActivity> first = Robolectric.buildActivity(NextpeerActivity.class, launched).setup();
		final NextpeerActivity dashboard = first.get();
		assertTrue(StandIn.await(() -> game.heard.contains("appear")));
		final ViewPager pager = (ViewPager) dashboard.findViewById(R.id.np__view_pager);
		// Page 0 is the stream tab; page 2, used below, is the challenges tab.
		assertEquals(0, pager.getCurrentItem());

		pager.setCurrentItem(2);
		assertTrue(StandIn.await(() -> dashboard.findViewById(R.id.np__challenges_play_button) != null));
		dashboard.findViewById(R.id.np__challenges_play_button).performClick();
		assertTrue(StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// Item 0 of the dialog is chosen to start the tournament.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(StandIn.await(() -> dashboard.getSupportFragmentManager().findFragmentByTag(InviteDialogs.LOADING_TAG) != null));
		// The loading screen shows each player's level: the player's from its profile, the bot's from the room.
		final View loading = dashboard.getSupportFragmentManager().findFragmentByTag(InviteDialogs.LOADING_TAG).getView();
		// A container that shows no player yields "null", so the joined text only matches once
		// both the player's and the bot's levels show "Level 1".
		assertTrue(StandIn.await(() -> "Level 1, Level 1".equals(level(loading, R.id.np__tournament_loading_current_player_container) + ", " + level(loading, R.id.np__tournament_loading_opponents_grid_container))));
		assertTrue(StandIn.await(() -> game.heard.contains("start")));
		// Starting the tournament makes the dashboard finish itself.
		assertTrue(dashboard.isFinishing());
		// Android destroys the finished dashboard.
		first.pause().stop().destroy();

		Nextpeer.reportScoreForCurrentTournament(321);
		// The status can arrive before it includes the reported score, so the await waits for a
		// result with 321.
		assertTrue(StandIn.await(() -> game.status != null && game.status.sortedResults.stream().anyMatch(result -> result.score == 321)));
		// A score modifier lifts the bot above the player; the status lists the best score first.
		final String bot = game.start.opponents.get(0).playerId;
		// 100000 is far above 321, so after the modifier the bot sorts first.
		Nextpeer.requestRecordingControlScoreModifier(bot, 100000);
		// Index 0 must be the bot and index 1 the player's 321.
		assertTrue(StandIn.await(() -> game.status.sortedResults.get(0).player.playerId.equals(bot) && game.status.sortedResults.get(1).score == 321));

		Nextpeer.pushDataToOtherPlayers("hello".getBytes());
		assertTrue(StandIn.await(() -> game.heard.contains("message hello")));

		Nextpeer.registerToSynchronizedEvent("ready", 5);
		// The event fires within this session, since only one player is human.
		assertTrue(StandIn.await(() -> game.heard.contains("sync ready")));

		// Ending the tournament starts another NextpeerActivity for the results, which nextStarted
		// picks up.
		Nextpeer.reportControlledTournamentOverWithScore(400);
		final ActivityController<NextpeerActivity> results = Robolectric.buildActivity(NextpeerActivity.class, nextStarted()).setup();
		assertTrue(StandIn.await(() -> {
			final ListView list = (ListView) results.get().findViewById(R.id.np__challenges_results_list);
			// Two rows: the player and the bot.
			return list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == 2;
		}));
		// The moment the default screenshot taker took at the end is offered on the results.
		assertTrue(StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.np__share_moments_image) != null));

		results.get().onBackPressed();
		assertTrue(StandIn.await(() -> game.heard.contains("return")));
		assertTrue(results.get().isFinishing());

		// Another player's challenge, played from its row, ends in a forfeit, which opens no results;
		// the next dashboard, opened on the stream tab, shows the row without Play, and back returns to the game.
		results.pause().stop().destroy();
		// A second registered user creates a match inviting this device's user, so the challenge
		// comes from another player.
		StandIn.call(server.state.register().sessionToken, "match/create", "{\"tournamentId\":1,\"invitees\":[\"" + ClientConfig.getInstance().getUserId() + "\"]}");
		Nextpeer.launch();
		final ActivityController<NextpeerActivity> second = Robolectric.buildActivity(NextpeerActivity.class, nextStarted()).setup();
		((ViewPager) second.get().findViewById(R.id.np__view_pager)).setCurrentItem(2);
		final ListView challenges = (ListView) second.get().findViewById(R.id.np__challenges_list);
		// Exactly one row, the new invitation, offers Play.
		assertTrue(StandIn.await(() -> playShown(challenges) == 1));
		challenges.performItemClick(null, 0, 0);
		// Clicking the row starts its tournament, and the dashboard finishes.
		assertTrue(StandIn.await(() -> second.get().isFinishing()));
		second.pause().stop().destroy();
		Nextpeer.reportForfeitForCurrentTournament();
		// Every match, the earlier one included, must record this user's game as ended.
		assertTrue(StandIn.await(() -> server.state.matches.values().stream().allMatch(match -> match.users.get(ClientConfig.getInstance().getUserId()).ended())));
		Nextpeer.launch();
		final NextpeerActivity third = Robolectric.buildActivity(NextpeerActivity.class, nextStarted()).setup().get();
		((ViewPager) third.findViewById(R.id.np__view_pager)).setCurrentItem(2);
		final ListView played = (ListView) third.findViewById(R.id.np__challenges_list);
		// Both matches are listed, and neither offers Play any more.
		assertTrue(StandIn.await(() -> played.getAdapter().getCount() == 2 && playShown(played) == 0));
		third.onBackPressed();
		// heard already holds an earlier "return", so only a "return" after the latest "appear"
		// proves this back press.
		assertTrue(StandIn.await(() -> game.heard.lastIndexOf("return") > game.heard.lastIndexOf("appear")));

		// The disconnect notice builds no dashboard: rotating it and a stray result (request code 0) do not crash it.
		NextpeerActivity.startWithDisconnectNotice(app);
		// recreate tears the activity down and builds it again, as a rotation does.
		final NextpeerActivity notice = Robolectric.buildActivity(NextpeerActivity.class, nextStarted()).setup().recreate().get();
		notice.onActivityResult(0, android.app.Activity.RESULT_CANCELED, null);
		// Leaving it lets go of the push service, which the next test's application cannot bind.
		notice.onUserLeaveHint();
	}

	/** Holds the start and exit actions it hears, to complete them later. */
	public static final class Held
	{
		/**
		 * Both fields stay null until EventBus delivers the matching event.
		 */
		StartActions start;
		ExitActions exit;

		/**
		 * EventBus picks the onEvent method by the parameter's event type.
		 */
		public void onEvent(StartActions actions)
		{
			start = actions;
		}

		public void onEvent(ExitActions actions)
		{
			exit = actions;
		}
	}

	/** A close asked for while a start still completes waits for all of its own exit actions. */
	@Test
	public void startAndCloseEachAwaitTheirOwnActions()
	{
		DisplayManager.initialize(app);
		// Two subscribers, so each start and each close waits on two callbacks.
		final Held[] held = { new Held(), new Held() };
		final List<String> allowed = new ArrayList<String>();
		EventBus.getDefault().register(held[0]);
		EventBus.getDefault().register(held[1]);
		// Default EventBus posting is synchronous, so both holders have their StartActions once
		// requestStart returns.
		DisplayManager.getInstance().requestStart(() -> allowed.add("start"));
		// The close is asked for before either start action has completed.
		DisplayManager.getInstance().requestClose(ExitActions.ExitReason.BackPress, () -> allowed.add("close"));
		held[0].start.getCallback().onComplete();
		held[1].start.getCallback().onComplete();
		held[0].exit.getCallback().onComplete();
		// One of the two exit callbacks is still pending, so the close is still held back.
		assertEquals("[start]", allowed.toString());
		held[1].exit.getCallback().onComplete();
		assertEquals("[start, close]", allowed.toString());
		// The default bus is process-wide; unregistering keeps these holders from catching later
		// tests' events.
		EventBus.getDefault().unregister(held[0]);
		EventBus.getDefault().unregister(held[1]);
	}

	/**
	 * A challenge row and a result row, bound into a row that showed another entry, show what a
	 * fresh row shows: the count of a match of three, and a player's empty name.
	 */
	@Test
	public void reusedChallengeAndResultRowsShowTheirOwnEntry() throws Exception
	{
		final StandInServer server = StandIn.startSession();
		assertTrue(StandIn.refreshProfile());
		TournamentManager.init();
		ChallengeManager.init();
		// The manager may still hold an earlier test's matches.
		ChallengeManager.getInstance().markDirty();
		final String me = ClientConfig.getInstance().getUserId();
		final State.User ann = server.state.register();
		// An empty name lets the result rows check how a blank name is shown.
		ann.name = "";
		final String bob = server.state.register().userId;
		// Two matches: one with two players and one with three.
		StandIn.call(ClientConfig.getInstance().getSessionToken(), "match/create", "{\"tournamentId\":1,\"invitees\":[\"" + bob + "\"]}");
		StandIn.call(ClientConfig.getInstance().getSessionToken(), "match/create", "{\"tournamentId\":1,\"invitees\":[\"" + ann.userId + "\",\"" + bob + "\"]}");
		final State.Match ofThree = server.state.matches.values().stream().filter(match -> match.users.containsKey(me) && match.users.size() == 3).findFirst().get();
		// Ending this user's game in the match of three gives it results to show.
		server.state.matchGameEnded(ofThree.matchId, me, 120, "PLAYED");

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChallengesFragment()).commitNow();
		final ListView challenges = (ListView) activity.findViewById(R.id.np__challenges_list);
		// Dirty clears once the manager has fetched the matches, so the list is filled.
		assertTrue(StandIn.await(() -> !ChallengeManager.getInstance().isDirty()));
		assertReusedRowsShowTheirOwnEntry(challenges, R.id.np__challenges_list_item_num_of_players);
		int played = 0;
		// Walks to the row of the match of three; if it is missing, getItem fails past the end.
		while (((ChallengeMatch) challenges.getAdapter().getItem(played)).getMatchId() != ofThree.matchId)
		{
			played++;
		}
		// Clicking a played match opens its results list in the same activity.
		challenges.performItemClick(null, played, 0);
		final ListView results = (ListView) activity.findViewById(R.id.np__challenges_results_list);
		// One row per player in the match of three.
		assertEquals(3, results.getAdapter().getCount());
		// Ann's empty name is among the rows checked.
		assertReusedRowsShowTheirOwnEntry(results, R.id.np__tournament_results_list_item_name);
	}

	/**
	 * In a sync tournament the loading screen leaves out a match stub the room lists on entry and
	 * shows it once, when it turns into a player.
	 */
	@Test
	public void theLoadingScreenShowsAStubOnceItPlays() throws Exception
	{
		StandIn.startSession();
		assertTrue(StandIn.refreshProfile());
		TournamentManager.init();
		final AtomicReference<List<TournamentInfo>> tournaments = new AtomicReference<List<TournamentInfo>>();
		TournamentManager.getInstance().fetchTournaments(list -> tournaments.set(list));
		assertTrue(StandIn.await(() -> tournaments.get() != null));
		// Takes the first sync-mode tournament; get throws if the server lists none.
		final TournamentInfo sync = tournaments.get().stream().filter(tournament -> tournament.getGameModeType() == NPTournamentGameModeType.NPSyncMode).findFirst().get();

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		InviteDialogs.play(activity.getSupportFragmentManager(), new TournamentGame(sync, TournamentGame.TournamentType.Random, null, null));
		// Runs the fragment transaction now, so the loading fragment can be found by its tag.
		activity.getSupportFragmentManager().executePendingTransactions();
		// The room's events come from the test, not from the room server.
		TournamentManager.getInstance().disconnect();
		final TournamentLoadingFragment loading = (TournamentLoadingFragment) activity.getSupportFragmentManager().findFragmentByTag(InviteDialogs.LOADING_TAG);
		// The fragment's private listener is read by reflection, and removing it from the manager
		// leaves only the test's calls reaching it.
		final TournamentListener room = ReflectionHelpers.getField(loading, "roomListener");
		TournamentManager.getInstance().removeListener(room);
		// A stub entry, as the room lists it on entry.
		final MatchPlayer stub = new MatchPlayer("stub", PlayerType.MatchStub, "Stub", null, null, null, 1);
		room.onEnterRoom("room", Arrays.asList(stub));
		final ViewGroup grid = ReflectionHelpers.getField(loading, "opponentsGrid");
		// The stub adds no cell to the opponents grid.
		assertEquals(0, grid.getChildCount());
		// The same player turning Human adds exactly one cell.
		room.onReceivePlayerTypeUpdate(stub, new MatchPlayer("stub", PlayerType.Human, "Ann", null, null, null, 1));
		assertEquals(1, grid.getChildCount());
		// Leaving stops the screen's timers.
		loading.dismissDialog();
	}

	/** Every row of a list bound into a row that showed another entry shows a text as a fresh row does. */
	private static void assertReusedRowsShowTheirOwnEntry(ListView list, int id)
	{
		// Compares every pair: position is rendered fresh and again into the view rendered for
		// before, so with 3 rows there are 9 comparisons, same-row reuse included.
		final ListAdapter adapter = list.getAdapter();
		for (int before = 0; before < adapter.getCount(); before++)
		{
			for (int position = 0; position < adapter.getCount(); position++)
			{
				assertEquals(shown(adapter.getView(position, null, list), id), shown(adapter.getView(position, adapter.getView(before, null, list), list), id));
			}
		}
	}

	/** The text a row's view shows, or null while it is hidden. */
	private static String shown(View row, int id)
	{
		final TextView view = (TextView) row.findViewById(id);
		// A hidden view yields null, so a row that wrongly keeps a hidden or shown state fails
		// too.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	/** A native screenshot library file that does not load: the taker initialize makes still gives a GL handler. */
	@Test
	public void aScreenshotLibraryThatDoesNotLoadFallsBack() throws Exception
	{
		// createNewFile returns false if the file already exists, so the assertion also fails if
		// an earlier run left it behind.
		assertTrue(new File(app.getFilesDir(), "npa_native_lib.so").createNewFile());
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final GLSurfaceView view = new GLSurfaceView(activity);
		// A null proxy gives the GL view a renderer whose methods do nothing.
		view.setRenderer(ReflectionHelpers.createNullProxy(GLSurfaceView.Renderer.class));
		activity.setContentView(view);
		final AtomicReference<Object> handler = new AtomicReference<Object>();
		// The handler comes back through the callback, which may run later, hence the await.
		new ScreenshotTakerImpl(app).createHandler(activity, false, handler::set);
		assertTrue(StandIn.await(() -> handler.get() != null));
		// The simple name shows which handler the taker fell back to.
		assertEquals("NPGLScreenshotHandler", handler.get().getClass().getSimpleName());
	}

	@Test
	public void argumentChecksThrow()
	{
		// Each call passes a value the method rejects: negative scores, empty data, an empty event
		// name, a timeout of 601, a negative rewind and null settings.
		expectIllegalArgument(() -> Nextpeer.reportScoreForCurrentTournament(-1));
		expectIllegalArgument(() -> Nextpeer.reportControlledTournamentOverWithScore(-1));
		expectIllegalArgument(() -> Nextpeer.pushDataToOtherPlayers(new byte[0]));
		expectIllegalArgument(() -> Nextpeer.registerToSynchronizedEvent("", 5));
		expectIllegalArgument(() -> Nextpeer.registerToSynchronizedEvent("event", 601));
		expectIllegalArgument(() -> Nextpeer.requestRecordingControlRewindRecording("user", -1));
		expectIllegalArgument(() -> Nextpeer.setNextpeerSettings(null));
	}

	@Test
	public void aLoadingIndicatorShownAgainRightAfterItsHideStaysShown() throws Exception
	{
		// This local app shadows the field, though both come from RuntimeEnvironment.
		final Application app = RuntimeEnvironment.getApplication();
		final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The window count before showing is the baseline, since other windows may be open.
		final int before = windows.getViews().size();
		final LoadingIndicator indicator = new LoadingIndicator(app);
		indicator.show();
		indicator.hide();
		indicator.show();
		// The real-time sleep and the looper idle let the indicator's posted work run before the
		// windows are counted.
		Thread.sleep(700);
		ShadowLooper.idleMainLooper();
		// Exactly one window added: the second show survived the hide.
		assertEquals(before + 1, windows.getViews().size());
	}

	/** How many rows of a challenge list show Play. */
	private static int playShown(ListView list)
	{
		int shown = 0;
		// Builds a fresh row for each position rather than reading rows the list holds.
		for (int position = 0; position < list.getAdapter().getCount(); position++)
		{
			if (list.getAdapter().getView(position, null, list).findViewById(R.id.np__challenges_list_item_button_container).getVisibility() == View.VISIBLE)
			{
				shown++;
			}
		}
		return shown;
	}

	/** The level a container of the loading screen shows, or null while it shows no player. */
	private static String level(View loading, int containerId)
	{
		// The level text view only exists when the container holds a player item; otherwise the
		// lookup is null.
		final TextView level = (TextView) loading.findViewById(containerId).findViewById(R.id.np__loading_tournament_player_item_player_level);
		return (level == null) ? null : level.getText().toString();
	}

	/**
	 * fail throws an AssertionError, which the catch does not take, so both no exception and any
	 * other exception type fail the test.
	 */
	private static void expectIllegalArgument(Runnable call)
	{
		try
		{
			call.run();
			fail("no IllegalArgumentException");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
