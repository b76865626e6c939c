/*
 * Holds what Nextpeer.initialize needs. The context, game key and listener are fixed in the
 * constructor, while settings and the screenshot taker are optional and set through chained
 * setters that return this. Options left unset stay null, which the setters' docs treat as keeping
 * the defaults. The getters return exactly what was stored, with no checks.
 */
package com.pelverix.android;

import android.content.Context;

/**
 * What {@link Nextpeer#initialize(NextpeerConfiguration)} needs: the context, the game key and the
 * listener, with optional settings and screenshot taker.
 */
public final class NextpeerConfiguration
{
	private final Context context;
	private final String gameKey;
	private final NextpeerListener listener;
	/**
	 * Not final, unlike the three fields above, so these options can be set after construction, in
	 * any order.
	 */
	private NextpeerSettings settings;
	private NextpeerScreenshotTaker screenshotTaker;

	public NextpeerConfiguration(final Context context, final String gameKey, final NextpeerListener listener)
	{
		this.context = context;
		this.gameKey = gameKey;
		this.listener = listener;
	}

	/**
	 * @param settings The settings; null keeps the defaults.
	 * @return This configuration.
	 */
	public NextpeerConfiguration setSettings(final NextpeerSettings settings)
	{
		this.settings = settings;
		return this;
	}

	/**
	 * @param screenshotTaker The game's own screenshot taker; null keeps the default one.
	 * @return This configuration.
	 */
	public NextpeerConfiguration setScreenshotTaker(final NextpeerScreenshotTaker screenshotTaker)
	{
		this.screenshotTaker = screenshotTaker;
		return this;
	}

	public Context getContext()
	{
		return context;
	}

	public String getGameKey()
	{
		return gameKey;
	}

	public NextpeerListener getListener()
	{
		return listener;
	}

	public NextpeerSettings getSettings()
	{
		return settings;
	}

	public NextpeerScreenshotTaker getScreenshotTaker()
	{
		return screenshotTaker;
	}
}
