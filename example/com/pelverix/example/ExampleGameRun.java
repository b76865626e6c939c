/*
 * A Robolectric test that plays the example game end to end against StandInServer, steering the
 * SDK's dashboard as a user would. It points the SDK at the server through the pelverix.api.url
 * system property before the game is built, because ApiConstants.getBaseUrl reads that property on
 * each call. open() turns each activity start the SDK requests into a real NextpeerActivity,
 * registering the push service's binder first. await() pumps the main looper until a condition
 * holds, so every step waits on a visible result rather than a fixed delay. save() renders the
 * dashboard at 480×800 to a PNG.
 */
package com.pelverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.R;
import com.pelverix.android.ui.main.MainTab;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/**
 * Runs the example game under Robolectric, the Android host here, against the stand-in server:
 * the game starts, the player opens the dashboard (drawn to target/example-dashboard.png), plays
 * a tournament from the challenges tab, sees the results and goes back to the game.
 * Start: mvn -B test -Dtest=ExampleGameRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleGameRun
{
	/**
	 * Activity starts and service bindings are recorded on this application's shadow, which open()
	 * reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception
	{
		final StandInServer server = StandInServer.start();
		System.setProperty("pelverix.api.url", server.baseUrl());
		// The server has to accept the same key that ExampleGame hands to the SDK.
		server.state.gameKey = ExampleGame.GAME_KEY;
		System.out.println("[example] stand-in server at " + server.baseUrl());
		// Another player of the game has posted, so the stream tab has a row to draw.
		server.state.addPost(server.state.register(), null, "Who beats my sprint?", null);

		// setup() runs create, start, resume and visible, so Nextpeer.initialize and
		// Nextpeer.onStart have both run before playOnline.
		final ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		System.out.println("[example] the player opens the dashboard");
		game.playOnline();
		// launch only requests the dashboard activity; open() waits for that request and builds
		// the activity.
		final ActivityController<NextpeerActivity> first = open();
		final NextpeerActivity dashboard = first.get();
		await("the stream's post", () -> dashboard.findViewById(R.id.np__game_stream_item_text) != null);
		// Waiting for the stream item first means the picture shows the post added above rather
		// than an empty list.
		save(dashboard, new File("target/example-dashboard.png"));

		System.out.println("[example] the player plays a tournament from the challenges tab");
		((ViewPager) dashboard.findViewById(R.id.np__view_pager)).setCurrentItem(MainTab.tabIndex(MainTab.TAB_CHALLENGES));
		await("the challenges tab", () -> dashboard.findViewById(R.id.np__challenges_play_button) != null);
		dashboard.findViewById(R.id.np__challenges_play_button).performClick();
		await("the tournament list", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 0 is the first tournament in the list; choosing it starts the tournament.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// The tournament's start finished the dashboard; Android destroys it.
		await("the tournament", dashboard::isFinishing);
		// Robolectric does not tear down a finishing activity by itself, so the controller walks
		// it through pause, stop and destroy before the results dashboard opens.
		first.pause().stop().destroy();
		// The SDK requests a second dashboard for the results; this open() takes that next start.
		final NextpeerActivity results = open().get();
		await("the results", () -> results.findViewById(R.id.np__challenges_results_list) != null && results.findViewById(R.id.np__challenges_results_list).isShown());
		System.out.println("[example] the player goes back to the game");
		// Leaving the results returns to the game, which the listener records as
		// onNextpeerReturnToGame.
		results.onBackPressed();
		await("the return to the game", () -> game.heard.contains("onNextpeerReturnToGame"));
		server.stop();
	}

	/** Opens the dashboard activity the SDK asked for, as Android would. */
	private ActivityController<NextpeerActivity> open() throws InterruptedException
	{
		// peek leaves the intent queued, so the wait can succeed without consuming the start the
		// next line takes.
		await("the dashboard", () -> shadowOf(app).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent, so each open() consumes exactly one requested
		// start.
		final Intent intent = shadowOf(app).getNextStartedActivity();
		// The dashboard binds the push service; Robolectric hands over the binder it is given.
		final Intent push = new Intent(app, NextpeerPushService.class);
		// The service is created and bound by hand and its binder is registered for that
		// component, so the dashboard's bindService call receives this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(push.getComponent(), Robolectric.buildService(NextpeerPushService.class, push).create().get().onBind(push));
		return Robolectric.buildActivity(NextpeerActivity.class, intent).setup();
	}

	/** Runs the main looper until done holds, for at most 30 s. */
	private static void await(String what, BooleanSupplier done) throws InterruptedException
	{
		// The deadline is 30,000 ms after the first check; once it passes, the test fails with an
		// AssertionError naming the awaited step.
		final long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("the example did not reach " + what);
			}
			// Idling runs the UI work posted to the main thread. The 10 ms sleep gives background
			// work, such as server replies, time to post its results before the next check.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** Draws the activity's window as Robolectric lays it out. */
	private static void save(NextpeerActivity activity, File file) throws Exception
	{
		final View root = activity.getWindow().getDecorView();
		// An exact 480×800 measure and layout gives the view tree the bitmap's size, so the
		// drawing fills the image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[example] dashboard drawn to " + file);
	}
}
