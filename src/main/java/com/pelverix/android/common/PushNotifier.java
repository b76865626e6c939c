/*
 * Keeps the pending push data and the last opened message type in a private SharedPreferences
 * file, so they survive a process restart until the dashboard reads and clears them. All methods
 * are static and take a context only to reach that file. Writes use apply, which saves in the
 * background.
 */
package com.pelverix.android.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push message the user opened until the dashboard shows it: the pending data and the
 * message type (an NPPushMessageType name), in SharedPreferences so they outlive the process.
 */
public final class PushNotifier
{
	private static final String PREFS_NAME = "np__push_notifier";
	private static final String KEY_PENDING_DATA = "pendingData";
	private static final String KEY_MESSAGE_TYPE = "messageType";

	private PushNotifier()
	{
	}

	/**
	 * Records an opened push message of the given type as pending.
	 */
	public static void handleMessageType(Context context, String messageType)
	{
		// Both keys are written in one edit, so they change together.
		preferences(context).edit()
				.putString(KEY_MESSAGE_TYPE, messageType)
				.putString(KEY_PENDING_DATA, messageType)
				.apply();
	}

	/**
	 * @return the pending push data, or null when there is none.
	 */
	public static String getPendingData(Context context)
	{
		return preferences(context).getString(KEY_PENDING_DATA, null);
	}

	/**
	 * @param data the new pending data; null clears it.
	 */
	public static void setPendingData(Context context, String data)
	{
		// Removing the key, rather than storing null, makes getPendingData fall back to its null
		// default.
		if (data == null)
		{
			preferences(context).edit().remove(KEY_PENDING_DATA).apply();
		}
		else
		{
			preferences(context).edit().putString(KEY_PENDING_DATA, data).apply();
		}
	}

	/**
	 * @return the type of the last opened push message, or null when none was opened.
	 */
	public static String getMessageType(Context context)
	{
		return preferences(context).getString(KEY_MESSAGE_TYPE, null);
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
