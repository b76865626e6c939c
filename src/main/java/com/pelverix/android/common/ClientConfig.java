/*
 * Wraps one private SharedPreferences file and exposes the counters and identifiers stored in it.
 * Every initialize call creates a new instance and adds one to initCount, so after the third
 * initialization getInitCount returns 3; increaseLaunchCount does the same for launches. The
 * device id, user id and session token read null until set. Each write goes through apply, which
 * updates the in-memory values at once and writes to disk later, so a read right after a write
 * sees the new value.
 */
package com.pelverix.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverix.android.open.NPLog;

/**
 * The client's persisted state: how often the SDK was initialized and launched, and the device,
 * user and session the web service handed out.
 */
public final class ClientConfig
{
	/**
	 * Changing the file name or any key below leaves what earlier runs stored unread, which resets
	 * the counts and identifiers.
	 */
	private static final String PREFS_NAME = "np__client_config";
	private static final String KEY_INIT_COUNT = "initCount";
	private static final String KEY_LAUNCH_COUNT = "launchCount";
	private static final String KEY_DEVICE_ID = "deviceId";
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_SESSION_TOKEN = "sessionToken";
	private static final String KEY_KHR_IMAGE_ENABLED = "khrImageEnabled";

	private static ClientConfig instance = null;

	private final SharedPreferences preferences;

	/**
	 * Loads the stored state and counts this initialization.
	 */
	public static synchronized void initialize(Context context)
	{
		// Unlike the other singletons here, a repeat call replaces the instance instead of
		// returning early, and every call is counted.
		instance = new ClientConfig(context);
		instance.increment(KEY_INIT_COUNT);
	}

	public static ClientConfig getInstance()
	{
		if (instance == null)
		{
			NPLog.warnToConsoleInAnyCase("Tried to access " + ClientConfig.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}

	private ClientConfig(Context context)
	{
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return how many times the SDK was initialized on this device, this time included.
	 */
	public int getInitCount()
	{
		// Reads 0 only before the first initialize on this device, because initialize counts
		// itself.
		return preferences.getInt(KEY_INIT_COUNT, 0);
	}

	/**
	 * Counts one launch of the dashboard; called once per launch, before getLaunchCount().
	 */
	public void increaseLaunchCount()
	{
		increment(KEY_LAUNCH_COUNT);
	}

	public int getLaunchCount()
	{
		// Reads 0 until increaseLaunchCount first runs.
		return preferences.getInt(KEY_LAUNCH_COUNT, 0);
	}

	public String getDeviceId()
	{
		return preferences.getString(KEY_DEVICE_ID, null);
	}

	public void setDeviceId(String deviceId)
	{
		preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
	}

	public String getUserId()
	{
		return preferences.getString(KEY_USER_ID, null);
	}

	public void setUserId(String userId)
	{
		preferences.edit().putString(KEY_USER_ID, userId).apply();
	}

	public String getSessionToken()
	{
		return preferences.getString(KEY_SESSION_TOKEN, null);
	}

	public void setSessionToken(String sessionToken)
	{
		preferences.edit().putString(KEY_SESSION_TOKEN, sessionToken).apply();
	}

	/**
	 * @return whether screenshots may use the KHR image path; off unless stored otherwise.
	 */
	public boolean isKhrImageEnabled()
	{
		// Nothing in this class writes this key, so it reads false unless the stored file already
		// holds true.
		return preferences.getBoolean(KEY_KHR_IMAGE_ENABLED, false);
	}

	private synchronized void increment(String key)
	{
		// Reading and writing happen under this instance's lock, so two increments on one instance
		// are both kept: for example, a stored 2 becomes 3, then 4.
		preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
	}
}
