/*
 * Keeps the last fetched list of the user's challenge matches, with a dirty flag that says whether
 * the list is stale. fetchMatches asks WebServiceProvider for match/fetch, stores the parsed list
 * and clears the flag. create and random send their requests through MatchResponseCallback, which
 * marks the list dirty on a parsed reply because a new or joined match changes it. Each reply or
 * failure leads to one callback call, with null on a network failure or an unparsable reply. init
 * must run before getInstance, which otherwise warns and returns null.
 */
package com.pelverix.android.challenges;

import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.ResponseParseException;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament.TournamentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that keeps the current user's challenge matches and creates and joins them
 * through the web service. Callbacks run on the main thread.
 */
public final class ChallengeManager {

	public interface MatchesCallback {
		/** @param matches The user's matches, or null on failure. */
		void onMatches(List<ChallengeMatch> matches);
	}

	public interface MatchCallback {
		/** @param match The created or joined match, or null on failure. */
		void onMatch(ChallengeMatch match);
	}

	/** match/fetch reply */
	static final class MatchListResponse {
		/**
		 * May be null after parsing; fetchMatches treats that as an empty list.
		 */
		List<ChallengeMatch> matches;
	}

	/** match/create and match/random reply */
	static final class MatchResponse {
		ChallengeMatch match;
	}

	private static ChallengeManager instance = null;

	/**
	 * Null until the first parsed fetch. After that it is never null, because a missing list is
	 * stored as an empty one.
	 */
	private List<ChallengeMatch> matches = null;
	/**
	 * Starts true, so isDirty asks for a fetch before any has happened.
	 */
	private boolean dirty = true;

	public static void init() {
		if (instance != null) {
			return;
		}
		instance = new ChallengeManager();
	}

	public static ChallengeManager getInstance() {
		if (instance == null) {
			NPLog.warnToConsoleInAnyCase("Tried to access " + ChallengeManager.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}

	private ChallengeManager() {
	}

	/** Makes the next refresh fetch the matches again (a match changed on the server). */
	public final void markDirty() {
		dirty = true;
	}

	public final boolean isDirty() {
		return dirty;
	}

	/** @return The matches of the last fetch, or null before the first one. */
	public final List<ChallengeMatch> getMatches() {
		return matches;
	}

	public final void fetchMatches(final MatchesCallback callback) {
		WebServiceProvider.getInstance().fetchMatches(new ResponseCallback() {

			@Override
			public void onSuccess(ApiResponse res) {
				try {
					final MatchListResponse response = res.parse(MatchListResponse.class);
					// For example, a reply of {} stores an empty list, so callers can tell no
					// matches (empty) from a failure (null).
					matches = (response == null || response.matches == null) ? new ArrayList<ChallengeMatch>() : response.matches;
					// Cleared only after a parsed reply; failures leave both the flag and the old
					// list as they were.
					dirty = false;
					callback.onMatches(matches);
				} catch (ResponseParseException e) {
					NPLog.e("match/fetch failed to parse response with error: " + e.getMessage());
					callback.onMatches(null);
				}
			}

			@Override
			public void onFailure(Throwable e, String errorData, Integer statusCode) {
				NPLog.e("match/fetch failed with error: " + e);
				callback.onMatches(null);
			}
		});
	}

	/**
	 * Challenges the given users to a new match of the tournament.
	 */
	public final void create(final List<String> userIds, final TournamentInfo tournament, final MatchCallback callback) {
		// tournament must not be null; only its id goes into the request.
		WebServiceProvider.getInstance().createMatch(userIds, tournament.getTournamentId(), new MatchResponseCallback("match/create", callback));
	}

	/**
	 * Joins an open random match of the tournament, or opens a new one.
	 */
	public final void random(final TournamentInfo tournament, final MatchCallback callback) {
		WebServiceProvider.getInstance().joinRandomMatch(tournament.getTournamentId(), new MatchResponseCallback("match/random", callback));
	}

	private final class MatchResponseCallback extends ResponseCallback {
		private final String path;
		private final MatchCallback callback;

		MatchResponseCallback(final String path, final MatchCallback callback) {
			this.path = path;
			this.callback = callback;
		}

		@Override
		public void onSuccess(ApiResponse res) {
			try {
				final MatchResponse response = res.parse(MatchResponse.class);
				// Set even when the reply holds no match, so the next refresh fetches again.
				dirty = true;
				// A reply without a match reaches the callback as null, the same as a failure.
				callback.onMatch(response == null ? null : response.match);
			} catch (ResponseParseException e) {
				NPLog.e(path + " failed to parse response with error: " + e.getMessage());
				callback.onMatch(null);
			}
		}

		@Override
		public void onFailure(Throwable e, String errorData, Integer statusCode) {
			NPLog.e(path + " failed with error: " + e);
			callback.onMatch(null);
		}
	}
}
