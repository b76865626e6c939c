/*
 * Tests LeaderboardFragment against a StandIn session. This player challenges two registered users
 * in the first fetched tournament. Each user's game is ended on the server with a score. The test
 * checks that the fragment lists all three by rank, name and score, highest score first.
 */
package com.pelverix.android.ui.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.challenges.ChallengeManager;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.tournament.TournamentInfo;
import com.pelverix.android.tournament.TournamentManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import server.State;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest
{
	@Test
	public void listsThePlayersOfAFinishedTournamentByScore() throws Exception
	{
		final StandInServer server = StandIn.startSession();
		TournamentManager.init();
		ChallengeManager.init();

		// This player challenges two others in the first tournament; each game ends with a score.
		final State state = server.state;
		// The current user's server record is looked up by the client's id, so the names set below
		// are the ones the server reports for all three.
		final State.User me = state.users.get(ClientConfig.getInstance().getUserId());
		final State.User ann = state.register();
		final State.User bob = state.register();
		me.name = "Me";
		ann.name = "Ann";
		bob.name = "Bob";
		final AtomicReference<List<TournamentInfo>> tournaments = new AtomicReference<List<TournamentInfo>>();
		TournamentManager.getInstance().fetchTournaments(list -> tournaments.set(list));
		assertTrue(StandIn.await(() -> tournaments.get() != null));
		final AtomicReference<ChallengeMatch> match = new AtomicReference<ChallengeMatch>();
		// The challenge goes to Ann and Bob in the first tournament of the fetched list.
		ChallengeManager.getInstance().create(Arrays.asList(ann.userId, bob.userId), tournaments.get().get(0), created -> match.set(created));
		assertTrue(StandIn.await(() -> match.get() != null));
		// The scores are recorded in the order 45, 120, 300, not rank order, so the descending
		// order below must come from the leaderboard itself.
		state.matchGameEnded(match.get().getMatchId(), bob.userId, 45, "PLAYED");
		state.matchGameEnded(match.get().getMatchId(), me.userId, 120, "PLAYED");
		state.matchGameEnded(match.get().getMatchId(), ann.userId, 300, "PLAYED");

		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LeaderboardFragment()).commitNow();
		final ListView list = (ListView) activity.findViewById(R.id.np__leaderboard_list);
		assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 3));

		// Ranks start at 1 and follow score downwards: Ann has 300, this player 120 and Bob 45.
		final String[] expected = { "1 Ann 300", "2 Me 120", "3 Bob 45" };
		for (int i = 0; i < expected.length; i++)
		{
			final View row = list.getAdapter().getView(i, null, list);
			assertEquals(expected[i], text(row, R.id.np__leaderboard_list_item_rank) + " " + text(row, R.id.np__leaderboard_list_item_name) + " "
					+ text(row, R.id.np__leaderboard_list_item_score));
		}
	}

	/**
	 * Returns the text of the TextView with the given id in a row.
	 */
	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
