/*
 * Lazily creates one shared instance and, on share, builds a chooser for a plain-text ACTION_SEND
 * started from the application context.
 */
package com.pelverix.android.ui.share;

import android.content.Context;
import android.content.Intent;

import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.open.NPLog;

/**
 * Hands text to the system share chooser.
 */
public final class ShareManager
{
	/**
	 * Where the shared text comes from; it is only logged.
	 */
	public enum ShareSource
	{
		Stream
	}

	private static ShareManager instance = null;

	private ShareManager()
	{
	}

	/**
	 * Synchronized so two threads cannot each create an instance.
	 */
	public static synchronized ShareManager getInstance()
	{
		if (instance == null)
		{
			instance = new ShareManager();
		}
		return instance;
	}

	/**
	 * Opens the chooser of the apps that can send plain text, from the application context.
	 */
	public void share(String text, ShareSource source)
	{
		NPLog.d("Sharing from " + source);
		final Context context = AppContextHolder.getInstance().getContext();
		final Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		// A null title leaves the chooser's own default title.
		final Intent chooser = Intent.createChooser(send, null);
		// Required because the chooser starts from the application context rather than an
		// activity; without it startActivity throws.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
