/*
 * Asks the package manager whether any installed activity resolves the intent.
 */
package com.pelverix.android.ui.dialog;

import android.content.Context;
import android.content.Intent;

public final class IntentHelper
{
	private IntentHelper()
	{
	}

	/**
	 * True when some activity on the device answers the intent.
	 */
	public static boolean canResolve(Context context, Intent intent)
	{
		return intent.resolveActivity(context.getPackageManager()) != null;
	}
}
