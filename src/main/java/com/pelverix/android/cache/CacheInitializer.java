/*
 * A lazily created singleton with a one-time setup step. init creates the instance once;
 * getInstance logs a warning and returns null if init has not run; initialize logs once and
 * ignores every later call.
 */
package com.pelverix.android.cache;

import com.pelverix.android.open.NPLog;

/**
 * Prepares the SDK's caches; a tournament start asks for it before the game takes over.
 */
public final class CacheInitializer
{
	private static CacheInitializer instance = null;

	private boolean initialized = false;

	public static void init()
	{
		if (instance != null)
		{
			return;
		}
		instance = new CacheInitializer();
	}

	public static CacheInitializer getInstance()
	{
		if (instance == null)
		{
			NPLog.warnToConsoleInAnyCase("Tried to access " + CacheInitializer.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}

	private CacheInitializer()
	{
	}

	/**
	 * Runs once; later calls do nothing.
	 */
	public synchronized void initialize()
	{
		if (initialized)
		{
			return;
		}
		// The flag is set under the lock before logging, so concurrent callers wait and then
		// return early.
		initialized = true;
		NPLog.d("Cache initialized");
	}
}
