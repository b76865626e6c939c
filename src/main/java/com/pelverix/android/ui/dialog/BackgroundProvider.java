/*
 * Holds one process-wide provider, set up once by initialize, that makes color drawables in the
 * dark blue palette color for screens to use as their background.
 */
package com.pelverix.android.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.pelverix.android.R;

/**
 * Gives the dashboard and its dialogs one background.
 */
public final class BackgroundProvider
{
	private static BackgroundProvider instance = null;

	private final Context context;

	public static void initialize(Context context)
	{
		if (instance != null)
		{
			return;
		}
		// Keeps the application context, so the singleton holds no activity; later calls with
		// another context are ignored.
		instance = new BackgroundProvider(context.getApplicationContext());
	}

	/**
	 * Null before initialize.
	 */
	public static BackgroundProvider getInstance()
	{
		return instance;
	}

	private BackgroundProvider(Context context)
	{
		this.context = context;
	}

	/**
	 * A new drawable on every call, so views never share one drawable's state.
	 */
	public Drawable getBackgroundDrawable()
	{
		return new ColorDrawable(this.context.getResources().getColor(R.color.np__palette_dark_blue));
	}
}
