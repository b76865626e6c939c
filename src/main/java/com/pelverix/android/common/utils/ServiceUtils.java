/*
 * Clears the pending push data kept by PushNotifier and leaves the stored message type in place.
 */
package com.pelverix.android.common.utils;

import android.content.Context;

import com.pelverix.android.common.PushNotifier;

/**
 * Helpers of the push service.
 */
public final class ServiceUtils
{
	private ServiceUtils()
	{
	}

	/**
	 * Drops the pending push data.
	 */
	public static void clearPendingData(Context context)
	{
		PushNotifier.setPendingData(context, null);
	}
}
