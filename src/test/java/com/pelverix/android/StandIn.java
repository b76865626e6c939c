package com.pelverix.android;

import android.content.Context;

import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.network.WebServiceProvider;

import java.io.IOException;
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
	private static StandInServer server = null;

	private StandIn()
	{
	}

	public static synchronized StandInServer start() throws IOException
	{
		if (server == null)
		{
			server = StandInServer.start();
			System.setProperty("pelverix.api.url", server.baseUrl());
		}
		final Context context = RuntimeEnvironment.getApplication();
		AppContextHolder.initialize(context);
		ClientConfig.initialize(context);
		DeviceInfo.setup(context, "test-game-key");
		WebServiceProvider.initialize(context);
		return server;
	}

	/** Runs the main looper until done holds, for at most 10 s; returns whether it held. */
	public static boolean await(BooleanSupplier done) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}
}
