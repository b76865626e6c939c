/*
 * A static, synchronized queue of event names. initialize records the package name used in each
 * log line, logEvent appends an event, and flush logs every queued event in order and then empties
 * the queue.
 */
package com.pelverix.android.analytics;

import com.pelverix.android.open.NPLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues usage events (NPA_* names). The web service has no analytics endpoint, so flush() hands
 * the queued events to the log and clears the queue.
 */
public final class Analytics
{
	private static final List<String> queue = new ArrayList<String>();
	private static String packageName = null;

	private Analytics()
	{
	}

	public static synchronized void initialize(String appPackageName)
	{
		packageName = appPackageName;
	}

	public static synchronized void logEvent(String event)
	{
		// Events are kept until the next flush; nothing bounds the queue's size.
		queue.add(event);
	}

	public static synchronized void flush()
	{
		for (String event : queue)
		{
			// Before initialize runs, the package name prints as null.
			NPLog.d("Analytics event (" + packageName + "): " + event);
		}
		queue.clear();
	}
}
