/*
 * Chains the steps of a buddy challenge through callbacks. chooseTournament yields a
 * TournamentInfo, ChallengeManager creates the match for it, and play opens the loading fragment
 * with a TournamentGame built from both. Tournaments are fetched when the manager has none cached,
 * and a missing list or match shows the no-network alert. Every step is asynchronous, so show
 * returns before anything is chosen.
 */
package com.pelverix.android.ui.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.pelverix.android.R;
import com.pelverix.android.challenges.ChallengeManager;
import com.pelverix.android.challenges.ChallengeMatch;
import com.pelverix.android.tournament.TournamentGame;
import com.pelverix.android.tournament.TournamentInfo;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.dialog.DialogUtils;
import com.pelverix.android.ui.tournaments.TournamentLoadingFragment;

import java.util.List;

/**
 * The dialogs that lead into a game: choosing the tournament, and challenging buddies to it,
 * which creates the match and plays it.
 */
public final class InviteDialogs
{
	/** Tag of the loading screen a game opens */
	public static final String LOADING_TAG = "NPTournamentLoading";

	public interface TournamentChoiceListener
	{
		void onTournamentChosen(TournamentInfo tournament);
	}

	private InviteDialogs()
	{
	}

	/**
	 * Challenges the given users: the user picks the tournament, the match is created (match/create)
	 * and the loading screen opens for it.
	 */
	public static void show(final Activity activity, final FragmentManager fragmentManager, final List<String> userIds)
	{
		chooseTournament(activity, new TournamentChoiceListener()
		{
			@Override
			public void onTournamentChosen(final TournamentInfo tournament)
			{
				ChallengeManager.getInstance().create(userIds, tournament, new ChallengeManager.MatchCallback()
				{
					@Override
					public void onMatch(final ChallengeMatch match)
					{
						// A null match counts as a network failure: the alert shows and no game
						// opens.
						if (match == null)
						{
							showNoNetwork(activity);
							return;
						}
						// The game carries the challenged user ids and the new match id, with the
						// Buddies type.
						play(fragmentManager, new TournamentGame(tournament, TournamentGame.TournamentType.Buddies, userIds, match.getMatchId()));
					}
				});
			}
		});
	}

	/**
	 * Lets the user pick one of the game's tournaments; a game with one tournament picks it at once.
	 */
	public static void chooseTournament(final Activity activity, final TournamentChoiceListener listener)
	{
		final TournamentManager manager = TournamentManager.getInstance();
		// With no cached list, it fetches first and runs the choice again from the top when the
		// result comes.
		if (manager.getTournaments() == null)
		{
			manager.fetchTournaments(new TournamentManager.TournamentsCallback()
			{
				@Override
				public void onTournaments(final List<TournamentInfo> tournaments)
				{
					if (tournaments == null)
					{
						showNoNetwork(activity);
					}
					else
					{
						// The retry reads the list from the manager again, not from the callback's
						// argument.
						chooseTournament(activity, listener);
					}
				}
			});
			return;
		}

		final List<TournamentInfo> tournaments = manager.getTournaments();
		// A single tournament is chosen without a dialog, even when the activity is gone or
		// finishing.
		if (tournaments.size() == 1)
		{
			listener.onTournamentChosen(tournaments.get(0));
			return;
		}
		// An empty list or a dead activity ends the flow silently, and the listener is never
		// called.
		if (tournaments.isEmpty() || activity == null || activity.isFinishing())
		{
			return;
		}
		final String[] names = new String[tournaments.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = tournaments.get(i).getName();
		}
		// The item index matches the list index because the names were filled in list order; with
		// three tournaments, tapping the second gives tournaments.get(1).
		new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				listener.onTournamentChosen(tournaments.get(which));
			}
		}).show();
	}

	/**
	 * Opens the loading screen, which joins the game's room and hands over to the game when it
	 * starts.
	 */
	public static void play(final FragmentManager fragmentManager, final TournamentGame game)
	{
		final TournamentLoadingFragment loading = new TournamentLoadingFragment();
		// The game travels in the arguments bundle, so the loading fragment can be re-created with
		// it.
		loading.setArguments(TournamentLoadingFragment.putTournamentGame(game, new Bundle()));
		loading.show(fragmentManager, LOADING_TAG);
	}

	/** Tells the user the server could not be reached. */
	public static void showNoNetwork(final Context context)
	{
		// Zero is passed for the title and second-button resources, with no listeners.
		DialogUtils.showAlertForResources(context, 0, R.string.np__string_service_general_no_network_dialog_text_key, R.string.np__string_service_general_button_ok_key, 0, null, null);
	}
}
