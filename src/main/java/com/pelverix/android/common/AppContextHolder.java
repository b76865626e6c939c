/*
 * A set-once singleton around a Context. initialize keeps the first context it is given and
 * ignores later calls; getInstance warns and returns null until initialize has run.
 */
package com.pelverix.android.common;

import android.content.Context;

import com.pelverix.android.open.NPLog;

/**
 * Holds the application context for classes that have none at hand.
 */
public final class AppContextHolder
{
	private static AppContextHolder instance = null;

	private final Context context;

	public static void initialize(Context context)
	{
		if (instance != null)
		{
			return;
		}
		// The context from the first call is kept in a static for the life of the process.
		instance = new AppContextHolder(context);
	}

	public static AppContextHolder getInstance()
	{
		if (instance == null)
		{
			NPLog.warnToConsoleInAnyCase("Tried to access " + AppContextHolder.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}

	private AppContextHolder(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}
}
