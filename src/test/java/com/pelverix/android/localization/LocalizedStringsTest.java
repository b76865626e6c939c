package com.pelverix.android.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelverix.android.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest
{
	@Test
	public void showsTheServersTextForAKey() throws Exception
	{
		StandIn.start();
		final String key = "np__string_service_general_button_ok_key";
		LocalizedStrings.initialize(RuntimeEnvironment.getApplication());
		assertEquals(key, LocalizedStrings.getInstance().localize(key));

		assertTrue(StandIn.await(() -> !key.equals(LocalizedStrings.getInstance().localize(key))));
		assertEquals("OK", LocalizedStrings.getInstance().localize(key));
		assertEquals("unknown_key", LocalizedStrings.getInstance().localize("unknown_key"));
	}
}
