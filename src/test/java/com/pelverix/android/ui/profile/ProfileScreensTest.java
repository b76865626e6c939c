/*
 * Tests profile screens against a StandIn session. setUp signs up a new account, reads its profile
 * and hosts an activity. One test opens another user's profile by id and sends them a buddy
 * request, which the server records. One edits the current profile: a save sent to an unreachable
 * URL changes nothing locally, and a second save reaches the server, which returns the new name
 * and city on refresh. One reports a player, and the server stores the chosen reason.
 */
package com.pelverix.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.ui.dialog.MessageDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest
{
	private StandInServer server;
	private FragmentActivity activity;

	/** Registers, signs up a new account, reads its profile and opens an activity to host the screens. */
	@Before
	public void setUp() throws Exception
	{
		server = StandIn.startSession();
		StandIn.signUp();
		assertTrue(StandIn.refreshProfile());
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@Test
	public void anotherUsersProfileOpensFromItsIdAndAddsThemAsABuddy() throws Exception
	{
		final String other = server.state.register().userId;
		final AtomicReference<Boolean> shown = new AtomicReference<Boolean>();
		// The callback reports whether the profile could be shown; it must be true before the
		// fragment is looked up.
		ProfileDialogs.showUserProfile(other, activity.getSupportFragmentManager(), success -> shown.set(success));
		assertTrue(StandIn.await(() -> shown.get() != null));
		assertTrue(shown.get());
		ShadowLooper.idleMainLooper();

		final OpponentProfileFragment profile = (OpponentProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("NPDialogFragmentUserProfile");
		// The fragment was built for the id that was passed in.
		assertEquals(other, profile.getProfileData().userId);
		final View addBuddy = profile.getRootView().findViewById(R.id.np__user_profile_add_buddy_button);
		assertTrue(StandIn.await(() -> addBuddy.isEnabled()));
		addBuddy.performClick();
		// The fragment's relation status turns into a pending outgoing request, and the server
		// lists exactly one sent request, to that user.
		assertTrue(StandIn.await(() -> profile.relationStatus == BuddyManager.RelationStatus.PENDING_OUTGOING_REQUEST));
		assertEquals(Arrays.asList(other), server.state.sentRequestsOf(ClientConfig.getInstance().getUserId()));
	}

	@Test
	public void editedNameComesBackFromUserMe() throws Exception
	{
		// A profile with a motto and no country or city.
		ProfileManager.getInstance().getCurrentProfile().profileData.motto = "Hi";
		// The motto is set on the held profile before the screen opens, so the screen and its edit
		// dialog start from that data.
		ProfileDialogs.showCurrentUserProfile(activity.getSupportFragmentManager());
		ShadowLooper.idleMainLooper();
		final ProfileFragment profile = (ProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("NPDialogFragmentMyProfile");
		profile.getRootView().findViewById(R.id.np__user_profile_action_bar_button).performClick();
		ShadowLooper.idleMainLooper();

		final UserProfileEditDialog dialog = (UserProfileEditDialog) profile.getChildFragmentManager().findFragmentByTag("NPDialogFragmentEditUserProfile");
		// Back after a city is typed asks first, and the dialog stays.
		((EditText) dialog.getView().findViewById(R.id.np__user_profile_edit_city)).setText("Oslo");
		dialog.getView().findViewById(R.id.np__user_profile_edit_back_button).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.isAdded());
		((EditText) dialog.getView().findViewById(R.id.np__user_profile_edit_username)).setText("Renamed Player");
		// A save the server never gets (nothing listens on port 1) leaves the current profile as it was.
		System.setProperty("pelverix.api.url", "http://127.0.0.1:1/");
		dialog.getView().findViewById(R.id.np__user_profile_edit_done_button).performClick();
		System.setProperty("pelverix.api.url", server.baseUrl());
		// Polls until no MessageDialog is the latest dialog, which marks the failed save as over
		// before the state is checked.
		assertTrue(StandIn.await(() -> !(ShadowDialog.getLatestDialog() instanceof MessageDialog)));
		// The failed save left the held profile's city unset, although "Oslo" was typed.
		assertNull(ProfileManager.getInstance().getCurrentProfile().profileData.city);
		// With the URL restored, a second Done saves and dismisses the dialog. The profile screen
		// then shows the new name.
		dialog.getView().findViewById(R.id.np__user_profile_edit_done_button).performClick();
		assertTrue(StandIn.await(() -> !dialog.isAdded()));
		assertEquals("Renamed Player", ((TextView) profile.getRootView().findViewById(R.id.np__user_profile_name)).getText().toString());

		// A fresh read from the server confirms that both the name and the city were stored.
		assertTrue(StandIn.refreshProfile());
		assertEquals("Renamed Player", ProfileManager.getInstance().getCurrentProfile().profileData.name);
		assertEquals("Oslo", ProfileManager.getInstance().getCurrentProfile().profileData.city);
	}

	@Test
	public void reportReachesTheServerWithItsReason() throws Exception
	{
		final String flagged = server.state.register().userId;
		final NPDialogFragmentReportPlayer dialog = new NPDialogFragmentReportPlayer();
		final Bundle arguments = new Bundle();
		// The reported user's id reaches the dialog through this argument key.
		arguments.putString("BUNDLE_KEY_USER_ID", flagged);
		dialog.setArguments(arguments);
		dialog.show(activity.getSupportFragmentManager(), "NPDialogFragmentReportPlayer");
		ShadowLooper.idleMainLooper();

		final ListView reasons = (ListView) dialog.getView().findViewById(R.id.np__report_player_reasons_list);
		// The reasons come in as four rows.
		assertTrue(StandIn.await(() -> reasons.getChildCount() == 4));
		reasons.getChildAt(2).performClick();
		assertTrue(StandIn.await(() -> !dialog.isAdded()));
		// Clicking row index 2 sends reason 3 for the reported user, and the dialog closes itself.
		assertEquals(Arrays.asList(3), server.state.flagsOf(flagged));
	}
}
