package com.pelverix.android.session;

import android.text.TextUtils;

import com.pelverix.android.common.ClientConfig;

/**
 * The user's session with the web service.
 */
public final class SessionManager
{
	private static SessionManager instance = null;

	public static synchronized SessionManager getInstance()
	{
		if (instance == null)
		{
			instance = new SessionManager();
		}
		return instance;
	}

	/**
	 * @return whether the client holds a session, which every request then carries.
	 */
	public boolean isActive()
	{
		final ClientConfig config = ClientConfig.getInstance();
		return config != null && !TextUtils.isEmpty(config.getUserId()) && !TextUtils.isEmpty(config.getSessionToken());
	}
}
