/*
 * Checks that LocalizedStrings returns a key unchanged until the StandInServer's strings arrive,
 * and then returns the server's text. It then stops the server, starts the game and the dashboard
 * again, and looks for the kept text on the no-network dialog.
 */
package com.pelverix.android.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.StandIn;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest
{
	@Test
	public void showsTheServersTextForAKeyInThisRunAndTheNext() throws Exception
	{
		final StandInServer server = StandIn.start();
		final String key = "np__string_service_general_button_ok_key";
		LocalizedStrings.initialize(RuntimeEnvironment.getApplication());
		// Before the download finishes, localize returns the key itself.
		assertEquals(key, LocalizedStrings.getInstance().localize(key));

		// Polls until the downloaded text replaces the key.
		assertTrue(StandIn.await(() -> !key.equals(LocalizedStrings.getInstance().localize(key))));
		assertEquals("OK", LocalizedStrings.getInstance().localize(key));
		// A key the server never sent still comes back unchanged.
		assertEquals("unknown_key", LocalizedStrings.getInstance().localize("unknown_key"));

		// The next run, with the server stopped, shows the kept text on the disconnect notice.
		final String notice = LocalizedStrings.getInstance().localize("np__string_service_launch_no_network_error_key");
		server.stop();
		final Application app = RuntimeEnvironment.getApplication();
		// Initializing the game and launching again after the stop acts as the next run, which now
		// has no network.
		StandIn.initializeGame();
		Nextpeer.onStart();
		Nextpeer.launch();
		assertTrue(StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null));
		final Intent launched = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(NextpeerActivity.class, launched).setup();
		final ArrayList<View> shown = new ArrayList<View>();
		// Searches the newest dialog's view tree for the notice text; exactly one view must show
		// it.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(shown, notice, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
	}
}
