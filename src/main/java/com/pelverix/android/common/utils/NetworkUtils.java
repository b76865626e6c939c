/*
 * Reports whether the device has a connected network, based on the active network from the
 * connectivity service.
 */
package com.pelverix.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * @return whether the device has a connected network.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as not available.
		final NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
