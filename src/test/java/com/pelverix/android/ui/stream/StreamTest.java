/*
 * Robolectric tests that drive the game stream screens against the StandInServer that setUp starts
 * fresh for each test. Each test puts posts in place in one of three ways: through
 * GameStreamPostDialog, through MyStream.createPost, or straight into server.state. It then shows
 * a StreamFragment or builds a StreamAdapter and polls with StandIn.await until the rows match.
 * Reads and writes on server.state check what the client sent. Views are read only after each
 * fragment transaction has been committed synchronously.
 */
package com.pelverix.android.ui.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.gamestream.FetchTrigger;
import com.pelverix.android.gamestream.MyStream;
import com.pelverix.android.gamestream.PostItem;
import com.pelverix.android.gamestream.SingleGameStream;
import com.pelverix.android.gamestream.StreamBase;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import server.State;

@RunWith(RobolectricTestRunner.class)
public class StreamTest
{
	/**
	 * Gives the tests direct access to server.state, so they can seed users and posts and inspect
	 * likes without going through the client.
	 */
	private StandInServer server;
	private FragmentActivity activity;

	@Before
	public void setUp() throws Exception
	{
		server = StandIn.startSession();
		// The profile refresh must succeed before the activity exists, so a failed session fails
		// here rather than in a later wait.
		assertTrue(StandIn.refreshProfile());
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/** Shows the stream tab and waits for its first page. */
	private StreamFragment showStreamTab() throws Exception
	{
		final StreamFragment tab = new StreamFragment();
		// commitNow runs the transaction synchronously, so the tab's views and adapter exist
		// before the wait below reads them.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
		// Waiting for at least one row means every caller must have posted or seeded a post first;
		// an empty stream would fail here.
		assertTrue(StandIn.await(() -> tab.adapter.getCount() > 0));
		return tab;
	}

	/** Posts through the post dialog, as the profile's post button opens it. */
	private String postThroughDialog(String text) throws Exception
	{
		final GameStreamPostDialog dialog = new GameStreamPostDialog();
		dialog.show(activity.getSupportFragmentManager(), "NPFragmentGamestreamPostDialog");
		// Runs the show transaction now so the dialog's view has been created and getView is not
		// null.
		activity.getSupportFragmentManager().executePendingTransactions();
		final View view = dialog.getView();
		((EditText) view.findViewById(R.id.np__game_stream_post_dialog_text)).setText(text);
		view.findViewById(R.id.np__game_stream_post_dialog_done_button).performClick();
		// The dialog removing itself is taken as the post having finished; the text is returned so
		// callers can compare rows against it.
		assertTrue(StandIn.await(() -> !dialog.isAdded()));
		return text;
	}

	@Test
	public void aPostAppearsAtTheTopOfTheGeneralAndTheOwnStream() throws Exception
	{
		// This first post makes the own stream non-empty, which the wait for a load count above
		// zero further down needs.
		postThroughDialog("first " + System.nanoTime());
		final StreamFragment tab = showStreamTab();
		final StreamAdapter own = new StreamAdapter(activity, MyStream.getInstance(), null);
		// Waits for this load's own answer: a post made while it is pending would not be fetched.
		final AtomicReference<Integer> loaded = new AtomicReference<Integer>();
		own.reload(new StreamBase.LoadCallback()
		{
			@Override
			public void onLoaded(int newPostCount)
			{
				loaded.set(newPostCount);
			}

			@Override
			public void onError(Throwable error)
			{
				// -1 never satisfies the wait below, so a load error ends in a failed assertion
				// rather than a pass.
				loaded.set(-1);
			}
		});
		assertTrue(StandIn.await(() -> loaded.get() != null && loaded.get() > 0));

		final String text = postThroughDialog("hello stream " + System.nanoTime());

		// Both adapters must show the new post at index 0 without this test reloading either of
		// them.
		assertTrue(StandIn.await(() -> text.equals(tab.adapter.getItem(0).getText()) && text.equals(own.getItem(0).getText())));
		// A null convertView makes the adapter inflate and bind a fresh row.
		final View row = tab.adapter.getView(0, null, tab.listView);
		assertEquals(text, ((TextView) row.findViewById(R.id.np__game_stream_item_text)).getText().toString());
	}

	@Test
	public void likingTwiceTogglesTheCountBack() throws Exception
	{
		StandIn.signUp();
		final String text = postThroughDialog("like me " + System.nanoTime());
		final StreamFragment tab = showStreamTab();
		assertTrue(StandIn.await(() -> text.equals(tab.adapter.getItem(0).getText())));
		final PostItem post = tab.adapter.getItem(0);
		final View row = tab.adapter.getView(0, null, tab.listView);
		final View like = row.findViewById(R.id.np__game_stream_item_footer_likes_button);
		final TextView count = (TextView) row.findViewById(R.id.np__game_stream_item_footer_likes_text);

		like.performClick();
		// The count text changes at once on click, before the model and the server agree, which
		// the two following checks wait for.
		assertEquals("1", count.getText().toString());
		assertTrue(StandIn.await(() -> post.getLiked() == 1 && post.getLikesCount() == 1));
		assertEquals(1, server.state.post(post.getId()).likedBy.size());

		like.performClick();
		// A count of zero is shown as empty text, not "0".
		assertEquals("", count.getText().toString());
		assertTrue(StandIn.await(() -> post.getLiked() == 0 && post.getLikesCount() == 0));
		assertEquals(0, server.state.post(post.getId()).likedBy.size());
	}

	@Test
	public void loadMoreAtTheEndReturnsTheOlderPage() throws Exception
	{
		// Creates 11 posts, numbered 0 to 10, one at a time. The test relies on the first page
		// holding fewer than 11, because it expects the scroll below to add rows.
		for (int i = 0; i <= 10; i++)
		{
			final AtomicInteger done = new AtomicInteger();
			MyStream.getInstance().createPost("page post " + i, null, new MyStream.PostCallback()
			{
				@Override
				public void onSuccess()
				{
					done.set(1);
				}

				@Override
				public void onFailure()
				{
					done.set(-1);
				}
			});
			// The wait ends on either callback, and the second check then requires success.
			// Waiting here keeps the creation order, so "page post 10" is the newest.
			assertTrue(StandIn.await(() -> done.get() != 0) && done.get() == 1);
		}
		final StreamFragment tab = showStreamTab();
		assertTrue(StandIn.await(() -> "page post 10".equals(tab.adapter.getItem(0).getText())));
		final int firstPage = tab.adapter.getCount();
		// Post ids are parsed as ints, so this test needs numeric ids that grow with creation
		// order.
		final int oldestShown = Integer.parseInt(tab.adapter.getItem(firstPage - 1).getId());

		// A scroll that reaches the last row asks for more.
		tab.onScrollStateChanged(tab.listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// First visible plus visible count equals the total, so the last item is on screen: with a
		// first page of 10 this is first 8, 4 visible, total 12.
		tab.onScroll(tab.listView, firstPage - 2, 4, firstPage + 2);

		assertTrue(StandIn.await(() -> tab.adapter.getCount() > firstPage));
		int previous = oldestShown;
		// Every appended row must have a smaller id than the row above it, starting from the
		// oldest row of the first page. The next page is therefore strictly older and repeats
		// nothing.
		for (int i = firstPage; i < tab.adapter.getCount(); i++)
		{
			final int id = Integer.parseInt(tab.adapter.getItem(i).getId());
			assertTrue(id < previous);
			previous = id;
		}
		// Index 1 still holds the second newest post, so loading more only appended rows.
		assertEquals("page post 9", tab.adapter.getItem(1).getText());
	}

	@Test
	public void aUsersStreamHoldsOnlyThatUsersPosts() throws Exception
	{
		// A post by the session's own user must be left out of the other user's stream; the check
		// for exactly 1 item below proves it.
		postThroughDialog("mine " + System.nanoTime());
		final String other = server.state.register().userId;
		server.state.addPost(server.state.users.get(other), null, "theirs", null);

		final StreamAdapter theirs = new StreamAdapter(activity, new SingleGameStream(other), null);
		// A null callback is passed, so the test observes the load only through getCount.
		theirs.reload(null);

		assertTrue(StandIn.await(() -> theirs.getCount() > 0));
		assertEquals(1, theirs.getCount());
		assertEquals(other, theirs.getItem(0).getUserId());
		assertEquals("theirs", theirs.getItem(0).getText());
	}

	@Test
	public void aStartedTabLoadsOlderPagesAgainAfterItReachedTheEnd() throws Exception
	{
		final State.User other = server.state.register();
		for (int i = 0; i <= 10; i++)
		{
			server.state.addPost(other, null, "older " + i, null);
		}
		final StreamFragment tab = showStreamTab();
		assertTrue(StandIn.await(() -> "older 10".equals(tab.adapter.getItem(0).getText())));
		final int firstPage = tab.adapter.getCount();
		final ListAdapter rows = tab.listView.getAdapter();
		// The progress bar is taken from the last row of the list's own adapter, not tab.adapter.
		// This one view is then polled for every page request.
		final View spinner = rows.getView(rows.getCount() - 1, null, tab.listView).findViewById(R.id.np__game_stream_load_more_progress_bar);
		tab.onScrollStateChanged(tab.listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		int shown;
		do // scrolls to the last row until a page brings no post
		{
			shown = tab.adapter.getCount();
			tab.onScroll(tab.listView, shown - 2, 4, shown + 2);
			// A GONE spinner marks the page request as finished. The loop stops after a request
			// that added no rows, once the older posts are used up.
			assertTrue(StandIn.await(() -> spinner.getVisibility() == View.GONE));
		}
		while (tab.adapter.getCount() > shown);

		// Detaching and reattaching the tab must bring back only the first page, as the next wait
		// checks.
		activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
		assertTrue(StandIn.await(() -> tab.adapter.getCount() == firstPage));
		// The same end-of-list scroll must fetch again, so having reached the end before the
		// reattach does not block older pages afterwards.
		tab.onScroll(tab.listView, firstPage - 2, 4, firstPage + 2);
		assertTrue(StandIn.await(() -> tab.adapter.getCount() > firstPage));
	}

	@Test
	public void aRowFormatsItsTitleAndKeepsNoActionOfTheRowsPreviousPost() throws Exception
	{
		final State.User other = server.state.register();
		other.name = "Ace}}}} {{{{|x}}}}";
		final String text = "markup " + System.nanoTime();
		server.state.addPost(other, null, text, null);
		final StreamFragment tab = showStreamTab();
		assertTrue(StandIn.await(() -> text.equals(tab.adapter.getItem(0).getText())));
		final View row = tab.adapter.getView(0, null, tab.listView);
		// The name's brace markup is formatted so that the header title reads exactly "Ace |x".
		assertEquals("Ace |x", ((TextView) row.findViewById(R.id.np__game_stream_item_header_title)).getText().toString());

		final TextView action = (TextView) row.findViewById(R.id.np__game_stream_item_footer_action_text);
		assertEquals("Challenge", action.getText().toString());
		// The same row is rebound with a post whose only action is OPEN_WEB_VIEW. The label must
		// clear, and performClick returning false shows that no click listener from the earlier
		// post remains.
		new StreamItemFooterHolder(row).bind(new Gson().fromJson("{\"buttonActions\":[{\"type\":\"OPEN_WEB_VIEW\",\"label\":\"Web\"}]}", PostItem.class), null);
		assertEquals("", action.getText().toString());
		assertFalse(row.findViewById(R.id.np__game_stream_item_footer_action_button).performClick());
	}

	@Test
	public void aReplyArrivingAfterSignOutIsDropped() throws Exception
	{
		final SingleGameStream stream = new SingleGameStream(server.state.register().userId);
		stream.loadPresent(FetchTrigger.AUTOMATIC, null);
		// what the streams do on sign-out, while that load waits for its reply
		stream.reset();
		stream.clear();
		// The wait must run out with the items still null, so a reply that arrives after reset and
		// clear never fills the stream.
		assertFalse(StandIn.await(() -> stream.getItems() != null));
	}
}
