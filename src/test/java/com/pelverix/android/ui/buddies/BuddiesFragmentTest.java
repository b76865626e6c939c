/*
 * Tests BuddiesFragment against a StandIn session. Three accounts are set up through the server's
 * buddy calls: one approved buddy (Bea) and one open request (Cal). The test then refreshes the
 * profile, hosts the fragment and waits for two rows. It checks that only the request row shows an
 * approve button, and that approving it turns the row into a new friend. It also checks that
 * tapping the buddy opens her profile and that the search button opens BuddySearchDialog.
 */
package com.pelverix.android.ui.buddies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.ui.profile.ProfileBaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;
import server.State;

@RunWith(RobolectricTestRunner.class)
public class BuddiesFragmentTest
{
	/**
	 * Returns the text of a list row's name view.
	 */
	private static String name(View row)
	{
		return ((TextView) row.findViewById(R.id.np__buddies_list_item_name)).getText().toString();
	}

	@Test
	public void showsTheBuddyAndTheRequestAndApprovesTheRequest() throws Exception
	{
		final StandInServer server = StandIn.startSession();
		StandIn.signUp();
		final String me = ClientConfig.getInstance().getUserId();
		final State.User buddy = server.state.register();
		buddy.name = "Bea";
		final State.User asker = server.state.register();
		asker.name = "Cal";
		// Each call runs under the session of the user who acts. Bea asks and this player
		// approves, so she becomes a buddy. Cal only asks, so his request stays open.
		StandIn.call(buddy.sessionToken, "buddy/add", "{\"buddyUserId\":\"" + me + "\"}");
		StandIn.call(ClientConfig.getInstance().getSessionToken(), "buddy/approve", "{\"buddyUserId\":\"" + buddy.userId + "\"}");
		StandIn.call(asker.sessionToken, "buddy/add", "{\"buddyUserId\":\"" + me + "\"}");
		// The manager may still hold an earlier test's user's buddies.
		BuddyManager.getInstance().markDirty();
		// The profile is read again after the server changes, so the fragment works from this
		// player's current data.
		assertTrue(StandIn.refreshProfile());

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final BuddiesFragment fragment = new BuddiesFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		fragment.onShow();
		final ListView list = (ListView) fragment.getView().findViewById(R.id.np__buddies_list);
		final ListAdapter adapter = list.getAdapter();
		// Two rows are expected: Bea's as the buddy first, then Cal's request.
		assertTrue(StandIn.await(() -> adapter.getCount() == 2));

		// A null convertView gives fresh rows, read separately for the buddy at position 0 and the
		// request at position 1.
		final View friend = adapter.getView(0, null, list);
		final View request = adapter.getView(1, null, list);
		assertEquals("Bea", name(friend));
		assertEquals(View.GONE, friend.findViewById(R.id.np__buddies_list_item_button).getVisibility());
		assertEquals("Cal", name(request));
		final View approve = request.findViewById(R.id.np__buddies_list_item_button);
		assertEquals(View.VISIBLE, approve.getVisibility());

		approve.performClick();
		// Approval has reached the server and come back once the manager's buddy list holds both
		// Bea and Cal.
		assertTrue(StandIn.await(() -> BuddyManager.getInstance().getBuddyData().getBuddies().size() == 2));
		// The request's own view is passed back as convertView for position 1. The rebound row
		// shows the new-friend label, and the approve button taken from that view is now hidden.
		final View approved = adapter.getView(1, request, list);
		assertEquals(View.VISIBLE, approved.findViewById(R.id.np__buddies_list_item_new_friend_lable).getVisibility());
		assertEquals(View.GONE, approve.getVisibility());

		// Clicking Bea's row adds her profile as a child fragment under the given tag, so the test
		// polls for that tag.
		list.performItemClick(friend, 0, 0);
		assertTrue(StandIn.await(() -> fragment.getChildFragmentManager().findFragmentByTag("NPDialogFragmentUserProfile") != null));
		// Bea's profile counts her one buddy, this player.
		final ProfileBaseFragment profile = (ProfileBaseFragment) fragment.getChildFragmentManager().findFragmentByTag("NPDialogFragmentUserProfile");
		assertTrue(StandIn.await(() -> profile.getRootView() != null));
		assertEquals("Buddies 1", ((TextView) profile.getRootView().findViewById(R.id.np__user_profile_buddies_button)).getText().toString());
		// The search button adds BuddySearchDialog as a child fragment once the main looper has
		// idled.
		fragment.getView().findViewById(R.id.np__buddies_search_button).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(fragment.getChildFragmentManager().findFragmentByTag("NPDialogFragmentBuddiesSearch") instanceof BuddySearchDialog);
	}
}
