package com.pelverix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.pelverix.android.common.PushNotifier;

/**
 * Receives Nextpeer push broadcasts. A broadcast carrying a message bundle opens the app's launch
 * activity; any other broadcast starts the Nextpeer push service.
 */

public class NextpeerBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (context == null)
		{
			return;
		}

		if (intent == null)
		{
			return;
		}

		final PackageManager packageManager = context.getPackageManager();
		if (packageManager == null)
		{
			return;
		}

		// A missing permission is only logged; the broadcast is still processed.
		if (context.getPackageManager().checkPermission("android.permission.RECEIVE_BOOT_COMPLETED", context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
		{
			Log.v("Nextpeer", "Nextpeer push service requires internet connection. Your AndroidManifest.xml file should include 'android.permission.RECEIVE_BOOT_COMPLETED' permission");
		}

		Bundle messageBundle;
		// A bundled push message opens the app
		{
			// A message bundle means the broadcast carries a push message. Its type is handled and
			// the app's launch activity opens, and the push service is not started.
			if ((messageBundle = intent.getBundleExtra("Extra_Message_Bundle")) != null)
			{
				final String messageType = messageBundle.getSerializable("type").toString();

				{
					PushNotifier.handleMessageType(context.getApplicationContext(), messageType);
				}

				// Start our activity
				{
					final Intent activityOpenerIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
					// NEW_TASK is needed to start from a receiver context. CLEAR_TOP reuses an
					// existing launch activity, and NO_ANIMATION suppresses the transition.
					activityOpenerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.getApplicationContext().startActivity(activityOpenerIntent);
					return;
				}
			}
		}

		// Try to open Nextpeer push service
		NextpeerPushService.startService(context, null);
	}
}
