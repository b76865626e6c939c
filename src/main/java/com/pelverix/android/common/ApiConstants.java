/*
 * Holds the platform's API level and resolves the server's base URL from the pelverix.api.url
 * system property, falling back to a local default.
 */
package com.pelverix.android.common;

import android.os.Build;

/**
 * Constants of the platform and the web service.
 */
public final class ApiConstants
{
	/** The system property that points the SDK at its server. */
	public static final String BASE_URL_PROPERTY = "pelverix.api.url";
	private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

	/**
	 * Read once, when the class loads, from Build.VERSION.SDK_INT.
	 */
	public static final int API_LEVEL = Build.VERSION.SDK_INT;

	private ApiConstants()
	{
	}

	/**
	 * @return the web service's base URL, ending with "/" (paths are appended to it).
	 */
	public static String getBaseUrl()
	{
		// The property is read on every call, so setting it before a call, as ExampleGameRun does,
		// changes the URL that call returns.
		return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
	}
}
