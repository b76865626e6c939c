/*
 * Static logging front end over one singleton. Every call appends a level-prefixed line to a
 * history of the last 200 lines. A line also goes to logcat under one tag when initialize found
 * the app debuggable, or when the call forces output. Until initialize runs, console output is off
 * and only the history is kept.
 */
package com.pelverix.android.open;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.ArrayDeque;

/**
 * Nextpeer logging. Lines reach logcat only when the host app is debuggable, except
 * {@link #warnToConsoleInAnyCase(String)}. Every line is also kept in a bounded history of the
 * most recent lines, which failure reports carry.
 */
public final class NPLog
{
	private static final String TAG = "Nextpeer";
	private static final int MAX_HISTORY_LINES = 200;

	private static final NPLog instance = new NPLog();

	private final ArrayDeque<String> history = new ArrayDeque<String>();
	/**
	 * Volatile because initialize may run on a different thread from the log calls that read this
	 * flag.
	 */
	private volatile boolean consoleEnabled = false;

	private NPLog()
	{
	}

	public static void initialize(Context context)
	{
		instance.consoleEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static NPLog getInstance()
	{
		return instance;
	}

	public static void d(String message)
	{
		instance.log(Log.DEBUG, "D", message, false);
	}

	public static void i(String message)
	{
		instance.log(Log.INFO, "I", message, false);
	}

	public static void w(String message)
	{
		instance.log(Log.WARN, "W", message, false);
	}

	public static void e(String message)
	{
		instance.log(Log.ERROR, "E", message, false);
	}

	public static void warnToConsoleInAnyCase(String message)
	{
		instance.log(Log.WARN, "W", message, true);
	}

	/**
	 * @return the recent lines, oldest first and one a line, or null when nothing was logged.
	 */
	public String getLogHistoryOrNull()
	{
		// Locks the same deque as log, so a report never sees a half-updated history.
		synchronized (history)
		{
			if (history.isEmpty())
			{
				return null;
			}
			final StringBuilder text = new StringBuilder();
			for (String line : history)
			{
				text.append(line).append('\n');
			}
			return text.toString();
		}
	}

	private void log(int priority, String level, String message, boolean always)
	{
		// String.valueOf turns a null message into the text "null" instead of failing.
		final String text = String.valueOf(message);
		synchronized (history)
		{
			if (history.size() == MAX_HISTORY_LINES)
			{
				history.removeFirst();
			}
			history.addLast(level + "/" + text);
		}
		if (always || consoleEnabled)
		{
			Log.println(priority, TAG, text);
		}
	}
}
