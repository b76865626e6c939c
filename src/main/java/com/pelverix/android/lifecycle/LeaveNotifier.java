/*
 * Posts a background event on the default EventBus. Its callback only logs at debug level when a
 * subscriber reports it is done, so nothing waits on the subscribers.
 */
package com.pelverix.android.lifecycle;

import de.greenrobot.event.EventBus;

import com.pelverix.android.events.AppBackgroundEvent;
import com.pelverix.android.open.NPLog;

/**
 * Tells the SDK's subscribers that the user left the dashboard.
 */
public final class LeaveNotifier
{
	private LeaveNotifier()
	{
	}

	public static void notifyLeave()
	{
		EventBus.getDefault().post(new AppBackgroundEvent(new AppBackgroundEvent.Callback()
		{
			@Override
			public void onComplete()
			{
				NPLog.d("Leave handled by a subscriber");
			}
		}));
	}
}
