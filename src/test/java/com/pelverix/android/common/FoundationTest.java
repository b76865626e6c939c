/*
 * Checks client state that lasts across initializations: ClientConfig's init and launch counters,
 * and the push data and message type that PushNotifier keeps.
 */
package com.pelverix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/** Nextpeer logs the first-time init/launch events when these counts are exactly 1. */
	@Test
	public void initAndLaunchCountsPersistAcrossInitializations()
	{
		// Each initialize raises the init count, while the launch count moves only with
		// increaseLaunchCount: 1 and 1, then 2 and 1, then 2 and 2.
		ClientConfig.initialize(context);
		ClientConfig.getInstance().increaseLaunchCount();
		assertEquals(1, ClientConfig.getInstance().getInitCount());
		assertEquals(1, ClientConfig.getInstance().getLaunchCount());

		ClientConfig.initialize(context);
		assertEquals(2, ClientConfig.getInstance().getInitCount());
		assertEquals(1, ClientConfig.getInstance().getLaunchCount());
		ClientConfig.getInstance().increaseLaunchCount();
		assertEquals(2, ClientConfig.getInstance().getLaunchCount());
	}

	/** An opened push is pending until taken; its type stays for the dashboard to pick its tab. */
	@Test
	public void pendingPushIsTakenOnceAndKeepsItsType()
	{
		PushNotifier.handleMessageType(context, "BUDDY_REQUEST");
		assertEquals("BUDDY_REQUEST", PushNotifier.getPendingData(context));

		// Clearing the pending data with null leaves the message type, which is read separately.
		PushNotifier.setPendingData(context, null);
		assertNull(PushNotifier.getPendingData(context));
		assertEquals("BUDDY_REQUEST", PushNotifier.getMessageType(context));
	}
}
