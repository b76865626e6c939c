/*
 * Switches one view between two containers, the challenge list and a results panel, and each
 * switch hides one and shows the other. The arguments pick the starting screen; otherwise the list
 * shows, filled from ChallengeManager's cached matches or fetched again when nothing is cached or
 * the manager is dirty. Tapping a match either starts it, when the user still has to play, or
 * shows its stored results; the play button picks a tournament and asks the server for a random
 * match. Results come from TournamentManager's current room players or from a match's users, and
 * both paths end in the same private showResults.
 */
package com.pelverix.android.ui.tournaments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.challenges.ChallengeManager;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.challenges.ChallengeMatchUser;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.tournament.TournamentGame;
import com.pelverix.android.tournament.TournamentInfo;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.dialog.TabFragment;
import com.pelverix.android.ui.invite.InviteDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * The challenges tab: the user's challenge matches, a way to play one of the game's tournaments
 * at random, and the results of the tournament just played or of a finished match.
 */
public final class ChallengesFragment extends TabFragment
{
	public enum ScreenType
	{
		Challenges,
		Results
	}

	/**
	 * Bundle keys that createArgs writes and onCreateView reads back.
	 */
	private static final String ARG_SCREEN_TYPE = "np__challenges_screen_type";
	private static final String ARG_TOURNAMENT = "np__challenges_tournament";

	/**
	 * All assigned in onCreateView; showChallenges and both showResults paths need them set.
	 */
	private View listContainer;
	private View resultsContainer;
	private TextView resultsTitle;
	private ListView resultsList;
	private ChallengeListAdapter challengeAdapter;

	/**
	 * Will cause the fragment to open on the given screen.
	 * @param screenType The screen to show.
	 * @param tournament The tournament whose results to show (Results).
	 * @param inBundle The bundle to add the arguments to.
	 * @return The given bundle.
	 */
	public static Bundle createArgs(final ScreenType screenType, final TournamentInfo tournament, final Bundle inBundle)
	{
		// The tournament may be null; the results screen then shows an empty title.
		inBundle.putSerializable(ARG_SCREEN_TYPE, screenType);
		inBundle.putSerializable(ARG_TOURNAMENT, tournament);
		return inBundle;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.np__fragment_challenges, container, false);

		listContainer = view.findViewById(R.id.np__challenges_list_container);
		resultsContainer = view.findViewById(R.id.np__challenges_results_container);
		resultsTitle = (TextView) view.findViewById(R.id.np__challenges_results_title);
		resultsList = (ListView) view.findViewById(R.id.np__challenges_results_list);

		final NPButton playButton = (NPButton) view.findViewById(R.id.np__challenges_play_button);
		playButton.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_challenges_button_play_key)));
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				playRandom();
			}
		});

		final NPButton doneButton = (NPButton) view.findViewById(R.id.np__challenges_results_done_button);
		doneButton.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_general_button_ok_key)));
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showChallenges();
			}
		});

		// The adapter is kept for the fragment's life, and fetch callbacks refill it in place.
		challengeAdapter = new ChallengeListAdapter(getActivity());
		final ListView challengesList = (ListView) view.findViewById(R.id.np__challenges_list);
		challengesList.setAdapter(challengeAdapter);
		challengesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id)
			{
				// Whether the user still has to play decides between starting the match and
				// showing its results.
				final ChallengeMatch match = (ChallengeMatch) challengeAdapter.getItem(position);
				if (ChallengeStatusHelper.needsToPlay(match))
				{
					playMatch(match);
				}
				else
				{
					showMatchResults(match);
				}
			}
		});

		final Bundle args = getArguments();
		// Missing arguments or any other screen type open the challenge list.
		if (args != null && args.getSerializable(ARG_SCREEN_TYPE) == ScreenType.Results)
		{
			showResults((TournamentInfo) args.getSerializable(ARG_TOURNAMENT));
		}
		else
		{
			showChallenges();
		}
		return view;
	}

	@Override
	public final void onShow()
	{
		// Fetches again only while the list is the visible screen and the manager has marked its
		// cache stale; an open results panel is left alone.
		if (listContainer != null && listContainer.getVisibility() == View.VISIBLE && ChallengeManager.getInstance().isDirty())
		{
			refresh();
		}
	}

	/**
	 * Shows the challenge list, fetching it again when it may have changed.
	 */
	final void showChallenges()
	{
		resultsContainer.setVisibility(View.GONE);
		listContainer.setVisibility(View.VISIBLE);
		final List<ChallengeMatch> matches = ChallengeManager.getInstance().getMatches();
		// A null cache means nothing was fetched yet; a dirty one may be out of date after a match
		// was played.
		if (matches == null || ChallengeManager.getInstance().isDirty())
		{
			refresh();
		}
		else
		{
			challengeAdapter.clear();
			challengeAdapter.addAll(matches);
		}
	}

	private void refresh()
	{
		ChallengeManager.getInstance().fetchMatches(new ChallengeManager.MatchesCallback()
		{
			@Override
			public void onMatches(final List<ChallengeMatch> matches)
			{
				// A failed fetch gives null and leaves the old rows; isAdded drops a reply that
				// arrives after the fragment has been detached.
				if (matches != null && isAdded())
				{
					challengeAdapter.clear();
					challengeAdapter.addAll(matches);
				}
			}
		});
	}

	/**
	 * Shows the results of the tournament just played, from its room.
	 */
	private void showResults(final TournamentInfo tournament)
	{
		final TournamentManager manager = TournamentManager.getInstance();
		final TournamentGame game = manager.getCurrentGame();
		// Only a Buddies game is shown in match mode; other room types, or no current game, use
		// the tournament layout.
		final boolean matchMode = game != null && game.type == TournamentGame.TournamentType.Buddies;
		final List<ResultEntry> entries = new ArrayList<ResultEntry>();
		for (final MatchPlayer player : manager.getPlayers())
		{
			entries.add(new ResultEntry(player));
		}
		// No tournament gives an empty title.
		showResults(tournament == null ? "" : tournament.getName(), entries, matchMode);
	}

	/**
	 * Shows the results of a challenge match as the server keeps them.
	 */
	final void showMatchResults(final ChallengeMatch match)
	{
		// Stays empty if tournaments are not loaded or none has the match's id; with duplicate ids
		// the last one wins.
		String title = "";
		final List<TournamentInfo> tournaments = TournamentManager.getInstance().getTournaments();
		if (tournaments != null)
		{
			for (final TournamentInfo tournament : tournaments)
			{
				if (tournament.getTournamentId() == match.getTournamentId())
				{
					title = tournament.getName();
				}
			}
		}
		final List<ResultEntry> entries = new ArrayList<ResultEntry>();
		for (final ChallengeMatchUser user : match.getUsers())
		{
			entries.add(new ResultEntry(user));
		}
		// Results of a stored match are always shown in match mode.
		showResults(title, entries, true);
	}

	private void showResults(final String title, final List<ResultEntry> entries, final boolean matchMode)
	{
		// A new adapter on each call, so old results never mix with new ones.
		final ResultsAdapter adapter = new ResultsAdapter(getActivity(), new ResultsAdapter.MatchModeProvider()
		{
			@Override
			public boolean isMatchMode()
			{
				return matchMode;
			}
		});
		adapter.addAll(entries);
		resultsList.setAdapter(adapter);
		resultsTitle.setText(title);
		listContainer.setVisibility(View.GONE);
		resultsContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Plays one of the game's tournaments with whoever else plays it at random (match/random).
	 */
	final void playRandom()
	{
		InviteDialogs.chooseTournament(getActivity(), new InviteDialogs.TournamentChoiceListener()
		{
			@Override
			public void onTournamentChosen(final TournamentInfo tournament)
			{
				ChallengeManager.getInstance().random(tournament, new ChallengeManager.MatchCallback()
				{
					@Override
					public void onMatch(final ChallengeMatch match)
					{
						// The reply may come after the fragment has left; it is then dropped.
						if (!isAdded())
						{
							return;
						}
						// A null match is taken as a failed request and reported as no network.
						if (match == null)
						{
							InviteDialogs.showNoNetwork(getActivity());
							return;
						}
						// A random game gets no opponent list; the match id ties the play to the
						// server's match.
						InviteDialogs.play(getActivity().getSupportFragmentManager(), new TournamentGame(tournament, TournamentGame.TournamentType.Random, null, match.getMatchId()));
					}
				});
			}
		});
	}

	/**
	 * Plays a challenge the user still has to play, against its other players.
	 */
	final void playMatch(final ChallengeMatch match)
	{
		final TournamentManager manager = TournamentManager.getInstance();
		// Tournaments are loaded first and the method runs again once they arrive; a failed load
		// or a detached fragment ends it silently.
		if (manager.getTournaments() == null)
		{
			manager.fetchTournaments(new TournamentManager.TournamentsCallback()
			{
				@Override
				public void onTournaments(final List<TournamentInfo> tournaments)
				{
					if (tournaments != null && isAdded())
					{
						playMatch(match);
					}
				}
			});
			return;
		}

		final NPUserProfile profile = ProfileManager.getInstance().getCurrentProfile();
		final List<String> opponents = new ArrayList<String>();
		for (final ChallengeMatchUser user : match.getUsers())
		{
			// Everyone but the current user becomes an opponent; with no current profile, all
			// users are kept.
			if (profile == null || !user.getUserId().equals(profile.profileData.userId))
			{
				opponents.add(user.getUserId());
			}
		}
		// If no tournament has the match's id, nothing is played.
		for (final TournamentInfo tournament : manager.getTournaments())
		{
			if (tournament.getTournamentId() == match.getTournamentId())
			{
				// Marking the cache dirty before play makes the next showChallenges or onShow
				// fetch the list again.
				ChallengeManager.getInstance().markDirty();
				InviteDialogs.play(getActivity().getSupportFragmentManager(), new TournamentGame(tournament, TournamentGame.TournamentType.Buddies, opponents, match.getMatchId()));
				return;
			}
		}
	}
}
