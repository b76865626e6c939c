package com.pelverix.android;

import android.app.Activity;
import android.content.Intent;

import com.pelverix.android.open.NPLog;

/**
 * Tracks one external activity at a time. A new request replaces the listener and request code of
 * any earlier one.
 */
public class NextpeerExternalActivitiesManager
{
	public interface OnActivityResultListener
	{
		public void onActivityResult(int resultCode, Intent data);
	}

	private static NextpeerExternalActivitiesManager instance = null;
	private OnActivityResultListener resultListener;
	private int requestCode;

	/**
	 * Created lazily on first use.
	 */
	public static NextpeerExternalActivitiesManager getInstance()
	{
		if (instance == null)
		{
			instance = new NextpeerExternalActivitiesManager();
		}

		return instance;
	}

	private NextpeerExternalActivitiesManager()
	{
	}

	public void startActivityForResult(Activity activity, Intent intent, int requestCode, OnActivityResultListener resultListener)
	{
		this.resultListener = resultListener;
		this.requestCode = requestCode;
		activity.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with any other request code, or with no request pending, are only logged, and the
		// listener is not called. A listener hears one result and is then dropped.
		if (requestCode == this.requestCode && resultListener != null)
		{
			final OnActivityResultListener listener = resultListener;
			resultListener = null;
			listener.onActivityResult(resultCode, data);
		}
		else
		{
			NPLog.e("onActivityResult - External activity request code is different then ongoing activity");
		}
	}
}
