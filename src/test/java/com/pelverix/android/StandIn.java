package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.dialog.BackgroundProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/**
 * Points the SDK at one stand-in server for the whole test run and sets up what the web service
 * needs, in the order Nextpeer initializes it.
 */
public final class StandIn
{
	/**
	 * Static, so it survives across tests; null until the first start.
	 */
	private static StandInServer server = null;

	private StandIn()
	{
	}

	public static synchronized StandInServer start() throws IOException
	{
		if (server == null)
		{
			server = StandInServer.start();
			// Set only on first start, before WebServiceProvider.initialize reads the
			// configuration in the same call.
			System.setProperty("pelverix.api.url", server.baseUrl());
		}
		// Runs on every call, binding the singletons to the current test's application.
		final Context context = RuntimeEnvironment.getApplication();
		AppContextHolder.initialize(context);
		ClientConfig.initialize(context);
		// The same game key the tests hand to NextpeerConfiguration.
		DeviceInfo.setup(context, "test-game-key");
		WebServiceProvider.initialize(context);
		return server;
	}

	/** Initializes Nextpeer as a game does, with a listener that ignores the tournament's start and end. */
	public static void initializeGame()
	{
		Nextpeer.initialize(new NextpeerConfiguration(RuntimeEnvironment.getApplication(), "test-game-key", new NextpeerListener()
		{
			@Override
			public void onTournamentStart(NextpeerTournamentStartData data)
			{
			}

			@Override
			public void onTournamentEnd(NextpeerTournamentEndData data)
			{
			}
		}));
	}

	/**
	 * A call to the stand-in as a client of this game sends it under this session token (another
	 * user's, as that user's device would); expects 200 and returns the reply.
	 */
	public static String call(String sessionToken, String path, String arguments) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try (OutputStream out = connection.getOutputStream())
		{
			// The envelope carries the session token and this device's app identifier; arguments
			// are inserted as they are, so they must already be JSON text.
			out.write(("{\"session\":{\"sessionToken\":\"" + sessionToken + "\"},\"app\":{\"identifier\":\"" + DeviceInfo.getInstance().getIdentifier()
					+ "\"},\"arguments\":" + arguments + "}").getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request, and any status other than 200 fails the test before
		// the reply is read.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Starts the stand-in and the SDK's pieces the dashboard's screens use, and waits for the
	 * device's session to register.
	 */
	public static StandInServer startSession() throws IOException, InterruptedException
	{
		final StandInServer started = start();
		final Context context = RuntimeEnvironment.getApplication();
		LocalizedStrings.initialize(context);
		ImageLoader.initialize(context);
		BackgroundProvider.initialize(context);
		ProfileManager.init();
		// The session registers after ProfileManager and before BuddyManager is initialized.
		registerSession();
		BuddyManager.init();
		return started;
	}

	/** Starts SessionManager and waits until the server has registered the device's session. */
	public static void registerSession() throws InterruptedException
	{
		SessionManager.init();
		final AtomicReference<Boolean> registered = new AtomicReference<Boolean>();
		SessionManager.getInstance().addRegistrationListener(success -> registered.set(success));
		// A callback that never comes, or reports false, fails the test; short-circuiting skips
		// unboxing a null.
		assertTrue(await(() -> registered.get() != null) && registered.get());
	}

	/** Signs up a new account with a fresh email; its session becomes the current one. */
	public static void signUp() throws InterruptedException
	{
		final AtomicReference<String> result = new AtomicReference<String>();
		// A random address makes each sign-up a new account.
		SessionManager.getInstance().signUp(UUID.randomUUID() + "@example.com", "secret", new SessionManager.AuthCallback()
		{
			@Override
			public void onSuccess()
			{
				result.set("ok");
			}

			@Override
			public void onFailure(String message)
			{
				result.set(message);
			}
		});
		assertTrue(await(() -> result.get() != null));
		assertEquals("ok", result.get());
	}

	/** Reads the current user's profile from the server; returns whether that succeeded. */
	public static boolean refreshProfile() throws InterruptedException
	{
		final AtomicReference<Boolean> done = new AtomicReference<Boolean>();
		ProfileManager.getInstance().refresh(true, new ProfileManager.ProfileCallback()
		{
			@Override
			public void onSuccess()
			{
				done.set(true);
			}

			@Override
			public void onFailure()
			{
				done.set(false);
			}
		});
		// If await times out, short-circuiting returns false instead of unboxing a null.
		return await(() -> done.get() != null) && done.get();
	}

	/** Runs the main looper until done holds, for at most 10 s; returns whether it held. */
	public static boolean await(BooleanSupplier done) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			// Idling runs callbacks posted to the main looper on this thread; the sleep gives
			// background threads time between checks.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Checked once more after the loop, so a condition that came true at the deadline still
		// counts.
		return done.getAsBoolean();
	}
}
