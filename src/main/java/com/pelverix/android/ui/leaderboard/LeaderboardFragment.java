/*
 * Builds the leaderboard tab, where three spinners drive one request and its reply fills the list.
 * Any spinner selection, including the first automatic one, calls load. load reads all three
 * choices, cancels the request still running and starts leaderboard/fetch for up to 50 rows. The
 * tournaments come from TournamentManager and are fetched if none are cached; until the tournament
 * spinner has an item, load does nothing.
 */
package com.pelverix.android.ui.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.leaderboard.Leaderboard;
import com.pelverix.android.leaderboard.LeaderboardEntry;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.RequestTask;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament.TournamentInfo;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.dialog.TabFragment;

import java.util.List;

/**
 * The leaderboard tab: the leaderboard of the tournament, time range and section chosen in the
 * spinners, one row per player with rank, picture, name and score.
 */
public final class LeaderboardFragment extends TabFragment
{
	/** How many rows are asked for. */
	private static final int AMOUNT = 50;

	/** leaderboard/fetch reply */
	static final class LeaderboardResponse
	{
		/**
		 * Null is read as no rows.
		 */
		List<LeaderboardEntry> entries;
	}

	private Spinner tournamentSpinner;
	private Spinner timeRangeSpinner;
	private Spinner sectionSpinner;
	private ArrayAdapter<TournamentInfo> tournamentAdapter;
	private ArrayAdapter<LeaderboardEntry> entriesAdapter;
	/**
	 * The latest leaderboard/fetch, replaced on each load.
	 */
	private RequestTask request;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.np__fragment_leaderboard, container, false);

		// One listener serves all three spinners, since any change needs a full reload.
		final AdapterView.OnItemSelectedListener reload = new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				load();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		};

		// Each item's label is the TournamentInfo's toString.
		this.tournamentAdapter = new ArrayAdapter<TournamentInfo>(getActivity(), android.R.layout.simple_spinner_item);
		this.tournamentSpinner = (Spinner) root.findViewById(R.id.np__leaderboard_tournament);
		this.tournamentSpinner.setAdapter(this.tournamentAdapter);
		this.tournamentSpinner.setOnItemSelectedListener(reload);

		// The labels follow the order of the enums' constants.
		this.timeRangeSpinner = (Spinner) root.findViewById(R.id.np__leaderboard_time_range);
		// Position 0 picks the first constant, so the today label becomes TimeRange.values()[0];
		// an extra label past the constants would throw when chosen.
		this.timeRangeSpinner.setAdapter(labels(R.string.np__string_service_leaderboard_time_range_today_key,
				R.string.np__string_service_leaderboard_time_range_week_key,
				R.string.np__string_service_leaderboard_time_range_all_time_key));
		this.timeRangeSpinner.setOnItemSelectedListener(reload);

		this.sectionSpinner = (Spinner) root.findViewById(R.id.np__leaderboard_section);
		this.sectionSpinner.setAdapter(labels(R.string.np__string_service_leaderboard_section_top_key,
				R.string.np__string_service_leaderboard_section_around_me_key,
				R.string.np__string_service_leaderboard_section_buddies_key));
		this.sectionSpinner.setOnItemSelectedListener(reload);

		// Resource 0 is never inflated, because getView builds every row itself.
		this.entriesAdapter = new ArrayAdapter<LeaderboardEntry>(getActivity(), 0)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses a recycled row when the list offers one.
				final View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.np__layout_leaderboard_list_item, parent, false);
				// Rank and score are shown as plain numbers; the score is rounded, so 12.5 shows
				// as 13.
				final LeaderboardEntry entry = getItem(position);
				((TextView) row.findViewById(R.id.np__leaderboard_list_item_rank)).setText(String.valueOf(entry.getRank()));
				((TextView) row.findViewById(R.id.np__leaderboard_list_item_name)).setText(entry.getName());
				((TextView) row.findViewById(R.id.np__leaderboard_list_item_score)).setText(String.valueOf(Math.round(entry.getScore())));
				final ImageView picture = (ImageView) row.findViewById(R.id.np__leaderboard_list_item_picture);
				// The default picture goes in first, so a recycled row never shows the previous
				// player's picture while the new one loads or when there is no URL.
				picture.setImageResource(R.drawable.np__ic_default_player_profile);
				if (entry.getPictureUrl() != null)
				{
					ImageLoader.getInstance().loadImage(entry.getPictureUrl(), picture);
				}
				return row;
			}
		};
		((ListView) root.findViewById(R.id.np__leaderboard_list)).setAdapter(this.entriesAdapter);

		final List<TournamentInfo> tournaments = TournamentManager.getInstance().getTournaments();
		// A cached list fills the spinner at once; otherwise the spinner stays empty until the
		// fetch answers.
		if (tournaments != null)
		{
			this.tournamentAdapter.addAll(tournaments);
		}
		else
		{
			TournamentManager.getInstance().fetchTournaments(new TournamentManager.TournamentsCallback()
			{
				@Override
				public void onTournaments(List<TournamentInfo> fetched)
				{
					// The empty check keeps a late answer from adding the tournaments a second
					// time; a null answer changes nothing.
					if (fetched != null && tournamentAdapter.isEmpty())
					{
						tournamentAdapter.addAll(fetched);
					}
				}
			});
		}

		return root;
	}

	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
		if (this.request != null)
		{
			// Cancels the pending fetch along with the view it would have filled.
			this.request.cancel();
		}
	}

	private ArrayAdapter<String> labels(int... keys)
	{
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		for (int key : keys)
		{
			// Each key names a resource string whose value is then looked up in LocalizedStrings.
			adapter.add(LocalizedStrings.getInstance().localize(getResources().getString(key)));
		}
		return adapter;
	}

	/**
	 * Asks for the leaderboard of the current choices, dropping the answer of an earlier request
	 * that is still under way.
	 */
	private void load()
	{
		final TournamentInfo tournament = (TournamentInfo) this.tournamentSpinner.getSelectedItem();
		if (tournament == null)
		{
			// With no tournament yet there is nothing to ask for, and any earlier request keeps
			// running.
			return;
		}
		if (this.request != null)
		{
			this.request.cancel();
		}
		// Spinner position maps straight to the enum constant: the third time-range label gives
		// values()[2].
		final Leaderboard.TimeRange timeRange = Leaderboard.TimeRange.values()[this.timeRangeSpinner.getSelectedItemPosition()];
		final Leaderboard.LeaderboardSection section = Leaderboard.LeaderboardSection.values()[this.sectionSpinner.getSelectedItemPosition()];

		// The new request replaces the field, so only it can be cancelled later.
		this.request = WebServiceProvider.getInstance().fetchLeaderboard(tournament.getTournamentId(), timeRange, section, AMOUNT, new ResponseCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				try
				{
					final LeaderboardResponse reply = response.parse(LeaderboardResponse.class);
					// Cleared before adding, so rows from the previous choice never mix with the
					// new ones; a reply without entries leaves the list empty.
					entriesAdapter.clear();
					if (reply != null && reply.entries != null)
					{
						entriesAdapter.addAll(reply.entries);
					}
				}
				catch (ResponseParseException e)
				{
					// A parse error throws before the clear, so the old rows stay.
					NPLog.e("leaderboard/fetch failed to parse response with error: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable error, String message, Integer errorCode)
			{
				NPLog.e("leaderboard/fetch failed with error: " + error);
				// A failed request empties the list rather than leaving the rows of another
				// choice.
				entriesAdapter.clear();
			}
		});
	}
}
