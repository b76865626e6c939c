package com.pelverix.android.ui.tournaments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.cache.CacheInitializer;
import com.pelverix.android.events.CancelLoadingEvent;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.model.PlayerType;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPButton;
import com.pelverix.android.open.ui.NPGridLayout;
import com.pelverix.android.open.ui.NPProgressWheel;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.tournament.NPTournamentGameModeType;
import com.pelverix.android.tournament.TournamentGame;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Provides a fragment for loading matches inside the tournament.
 */
public final class TournamentLoadingFragment extends BaseDialogFragment {	

	/** Holds the tournament manager */
	private TournamentManager tournamentManager;

	/** Holds the tournament for loading */
	private TournamentGame tournamentGame;

	/** True if the connect method has already been called. */
	private boolean connectRequested = false;

	/**
	 * Used to keep track of our current player and players slots we filled.
	 */
	private List<String> playerNames;

	/** Holds the container view containing the current player that's displayed at the top */
	private FrameLayout currentPlayerContainer;

	/** Holds the current player view */
	private LoadingPlayerView currentPlayerView;

	/** Holds a text view at the footer to indicate more number of players that will join the tournament */
	private TextView footerTextView;

	/** Holds a container that will display all the opponents in the tournament */
	private RelativeLayout opponentsGridContainer;

	/** Holds a grid that will display all the opponents that joined the tournament */
	NPGridLayout opponentsGrid;

	/** If true we assume the room was locked. We won't update the countdown anymore and we'll keep it invisible until the game starts */
	private boolean roomLocked = false;

	/** Holds the container for the countdown */
	RelativeLayout countDownContainer;

	/** Holds a countdown text view responsible to present the remaining seconds until the tournament starts */
	TextView countDownTextView;

	/** Holds the count down timer when the room is locked until the tournament starts */
	CountDownTimer countDownTimer;

	/** Holds the progress wheel for the countdown */
	NPProgressWheel progressWheel;

	/** Keeps track in seconds about the count down */
	long countDownSeconds;

	/** Will be true if this is a large device */
	private boolean isLargeScreen = false;

	/** Holds a text view informing the user that we are trying to connect to the players */
	private TextView opponentsIndicatorText;

	/** Holds an image that indicate spinning dots while we are connecting to another games */
	private ImageView opponentsIndicatorImage;

	/** Holds the container for loading games indications */
	View opponentsIndicatorContainer;

	/** Holds a timer object used to time local event on buddies tournaments */
	private Timer buddiesTimer;

	/** Holds the timer that hides the connecting indicator after a delay */
	private Timer indicatorTimer;

	/** Holds the value animator */
	private ValueAnimator indicatorAnimator;

	/** Holds the relative layout that provides the user with the warning in case of no other players in the room for too long */
	private RelativeLayout syncWaitLayout;

	/** Holds the text view for the message in the sync wait sub view */
	private TextView syncWaitMessage;

	/** Holds the cancel button for the sync wait view */
	private NPButton syncCancelButton;

	/** Holds the continue button for the sync wait view */
	private NPButton syncContinueButton;

	/**
	 * The room listener
	 */
	private final TournamentListener roomListener = new TournamentListener() {

		// Called when this client enters or re-enters the room. The grid is built on the first
		// call only. Later calls wipe both the grid and the queued names, so the new player list
		// replaces the old one instead of adding to it.
		@Override
		public final void onEnterRoom(final String roomId, final List<MatchPlayer> matchPlayers) {
			if (opponentsGrid != null) {

				// Opponents grid was already created. We should remove all items from view.
				opponentsGrid.removeAllViews();

				// Remove all player names because they are already assigned to player that were removed in the loop above
				playerNames.clear();
				updateFooterText();

			} else {

				// Create the grid layout which will display all the buddies
				final FragmentActivity fragmentActivity = getActivity();
				opponentsGrid = new NPGridLayout(fragmentActivity);
				// Three columns by one row, so at most 3 opponents get a view. Any further
				// opponents are only counted in the footer through playerNames.
				opponentsGrid.setColumnCount(3);
				opponentsGrid.setRowCount(1);
				opponentsGrid.setUseDefaultMargins(false);
				opponentsGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
				opponentsGrid.setRowOrderPreserved(false);

				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				opponentsGridContainer.addView(opponentsGrid, params);
			}

			final List<MatchPlayer> players = matchPlayers;
			// A null or empty list still leaves the grid reset above, so the screen then shows no
			// opponents.
			if (players == null || players.size() == 0) {
				return;
			}

			// Filter out the current player
			final List<MatchPlayer> validMatchPlayers = new ArrayList<MatchPlayer>(players.size());
			// The current player is shown on its own in currentPlayerContainer and must not take a
			// grid slot. Unless this is an async tournament, match stubs are not shown either; a
			// later type update adds them once they turn into players.
			final boolean asyncMode = tournamentGame.tournament.getGameModeType().equals(NPTournamentGameModeType.NPAsyncMode);
			for (final MatchPlayer matchPlayer : players) {
				if (!matchPlayer.isCurrentPlayer() && (asyncMode || matchPlayer.getType() != PlayerType.MatchStub)) {
					validMatchPlayers.add(matchPlayer);
				}
			}

			// Bail out if there are no players
			if (validMatchPlayers.size() <= 0) {
				// A list holding only the current player changes nothing; the connecting indicator
				// stays as it is.
				return;
			}

			// If there are names in the footer, just merge them there.
			if (playerNames.size() > 0) {
				// Names are queued only once the grid is full, so a non-empty queue means no slot
				// is free. New players go to the end of the queue, which keeps arrival order.
				for (final MatchPlayer matchPlayer : validMatchPlayers) {
					playerNames.add(matchPlayer.userId);
				}
				updateFooterText();
				return;
			}

			// The first opponent to appear ends the connecting state: the spinner stops, the
			// indicator hides and the countdown shows. indicatorAnimator must be nulled, or the
			// guard in showConnectingState would block it from ever running again.
			if (opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
				if (indicatorAnimator != null) {			
					indicatorAnimator.end();					
				}
				indicatorAnimator = null;
				opponentsIndicatorText.setVisibility(View.INVISIBLE);
				opponentsIndicatorContainer.setVisibility(View.GONE);
				showCountDown();
			}	

			// A visible sync-wait prompt is faded out because an opponent has now arrived.
			cancelSyncWait();

			// Take the the availability slots into consideration and show only those who can be placed in the grid
			final int columnCount = opponentsGrid.getColumnCount();
			final int rowCount = opponentsGrid.getRowCount();
			// With the 3x1 grid this is 3. For example, 5 valid players give 3 views and 2 queued
			// names.
			final int maxPlayersDisplayed = (columnCount * rowCount);

			// Try to add the first matchPlayers to the grid and remove them from the array
			for (final Iterator<MatchPlayer> iterator = validMatchPlayers.iterator(); iterator.hasNext() && (opponentsGrid.getChildCount() < maxPlayersDisplayed);) {
				addOpponent(iterator.next());
				// Removing each shown player leaves only the overflow in validMatchPlayers for the
				// block below.
				iterator.remove();
			}

			// Replace the string in the player names for all those who are left in the array
			if (validMatchPlayers.size() > 0) {
				for (final MatchPlayer matchPlayer : validMatchPlayers) {
					playerNames.add(matchPlayer.userId);
				}			
				updateFooterText();
			}
		}

		// Handles one joining player with the same steps as onEnterRoom, using a one-element list.
		// It uses opponentsGrid without a null check, so onEnterRoom must have built the grid
		// first.
		@Override
		public final void onReceivePlayerEnteredRoom(final MatchPlayer matchPlayer) {
			if (matchPlayer == null) {
				return;
			}

			// Unless this is an async tournament, match stubs are not shown.
			if (tournamentGame.tournament.getGameModeType().equals(NPTournamentGameModeType.NPAsyncMode) || matchPlayer.getType() != PlayerType.MatchStub) {
				// In async mode match stubs are shown like any other player. In other modes a stub
				// is ignored here and only appears if a later type update turns it into another
				// type.
				final List<MatchPlayer> matchPlayers = new ArrayList<MatchPlayer>();
				matchPlayers.add(matchPlayer);

				// If there are names in the footer, just merge them there.
				if (playerNames.size() > 0) {
					for (final MatchPlayer player : matchPlayers) {
						playerNames.add(player.userId);
					}
					updateFooterText();
					return;
				}

				if (opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
					if (indicatorAnimator != null) {			
						indicatorAnimator.end();					
					}
					indicatorAnimator = null;
					opponentsIndicatorText.setVisibility(View.INVISIBLE);
					opponentsIndicatorContainer.setVisibility(View.GONE);
					showCountDown();
				}

				cancelSyncWait();

				// Take the the availability slots into consideration and show only those who can be placed in the grid
				final int columnCount = opponentsGrid.getColumnCount();
				final int rowCount = opponentsGrid.getRowCount();
				final int maxPlayersDisplayed = (columnCount * rowCount);
				// Try to add the first matchPlayers to the grid and remove them from the array
				for (final Iterator<MatchPlayer> iterator = matchPlayers.iterator(); iterator.hasNext() && (opponentsGrid.getChildCount() < maxPlayersDisplayed);) {
					addOpponent(iterator.next());
					iterator.remove();
				}

				// Replace the string in the player names for all those who are left in the array
				if (matchPlayers.size() > 0) {
					for (final MatchPlayer player : matchPlayers) {
						playerNames.add(player.userId);
					}				
					updateFooterText();
				}
			}			
		}

		// Used in sync and hybrid modes only. A player becoming a MatchStub is handled like
		// leaving the room, and one ceasing to be a stub like entering it. newMatchPlayer, and
		// oldMatchPlayer on the second branch, are used without null checks.
		@Override
		public final void onReceivePlayerTypeUpdate(final MatchPlayer oldMatchPlayer, final MatchPlayer newMatchPlayer) {

			// Type updates are ignored in async tournaments.
			if (tournamentGame.tournament.getGameModeType().equals(NPTournamentGameModeType.NPAsyncMode)) {
				return;
			}

			// Check if the type update is a match stub
			if (newMatchPlayer.getType() == PlayerType.MatchStub) {

				// Remove this player name, try to remove him from the name list
				String userId = newMatchPlayer.userId;
				// A queued name has no view, so removing it from the queue only changes the footer
				// count.
				if (playerNames.remove(userId)) {
					updateFooterText();
					return;
				}

				LoadingPlayerView loadingPlayerView = null;
				final int childCount = opponentsGrid.getChildCount();
				// User ids are compared ignoring case. If several views match, the last one found
				// is removed.
				for (int i = 0; i < childCount; i++) {
					final LoadingPlayerView view = (LoadingPlayerView) opponentsGrid.getChildAt(i);
					if (view != null) {
						final MatchPlayer viewMatchPlayer = view.getPlayer();
						if (viewMatchPlayer != null) {
							if (viewMatchPlayer.userId.equalsIgnoreCase(userId)) {
								loadingPlayerView = view;
							}
						}
					}
				}

				if (loadingPlayerView != null) {

					// Remove the item from the view and replace it with someone else from the accumulated player names
					opponentsGrid.removeView(loadingPlayerView);

					// Try to refill the players grid while there are still new names to show
					if (playerNames.size() > 0) {

						// Try to find this player in the room
						final String newUserId = playerNames.get(0);
						// The first queued name fills the freed slot. If getPlayer returns null,
						// the name stays queued and the slot stays empty until a later event.
						final MatchPlayer matchPlayer = tournamentManager.getPlayer(newUserId);
						if (matchPlayer != null) {
							playerNames.remove(0);
							addOpponent(matchPlayer);
							updateFooterText();
						}

					} else {

						// In case of no more player names in the memory buffer, it's time to resume the connection state
						if (opponentsGrid.getChildCount() == 0) {

							// Try to show the again the connecting state (if we were removed from the room)
							final NPTournamentGameModeType gameType = tournamentGame.tournament.getGameModeType(); 
							// With no opponents left, sync mode restarts the 5 second indicator
							// cycle, which can lead to the sync-wait prompt. Hybrid mode only
							// shows the connecting spinner again.
							switch (gameType) {
							case NPSyncMode:
								startIndicatorTimer();
								break;
							case NPHybridMode:
								showConnectingState();
								break;
							case NPAsyncMode:
								NPLog.e("During tournament loading - an asynch opponent managed unexpectedly to leave the room");
								break;
							default:
								NPLog.e("Unknown game mode " + gameType + " for tournament " + tournamentGame.tournament.getId());
								break;
							}
						}
					}
				}
			} else if (oldMatchPlayer.getType() == PlayerType.MatchStub) {
				// A stub turned into a real player, so it is added exactly as in
				// onReceivePlayerEnteredRoom.
				final List<MatchPlayer> matchPlayers = new ArrayList<MatchPlayer>();
				matchPlayers.add(newMatchPlayer);

				// If there are names in the footer, just merge them there.
				if (playerNames.size() > 0) {
					for (final MatchPlayer player : matchPlayers) {
						playerNames.add(player.userId);
					}
					updateFooterText();
					return;
				}

				if (opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
					if (indicatorAnimator != null) {			
						indicatorAnimator.end();					
					}
					indicatorAnimator = null;
					opponentsIndicatorText.setVisibility(View.INVISIBLE);
					opponentsIndicatorContainer.setVisibility(View.GONE);
					showCountDown();
				}

				cancelSyncWait();

				// Take the the availability slots into consideration and show only those who can be placed in the grid
				final int columnCount = opponentsGrid.getColumnCount();
				final int rowCount = opponentsGrid.getRowCount();
				final int maxPlayersDisplayed = (columnCount * rowCount);
				// Try to add the first matchPlayers to the grid and remove them from the array
				for (final Iterator<MatchPlayer> iterator = matchPlayers.iterator(); iterator.hasNext() && (opponentsGrid.getChildCount() < maxPlayersDisplayed);) {
					addOpponent(iterator.next());
					iterator.remove();
				}

				// Replace the string in the player names for all those who are left in the array
				if (matchPlayers.size() > 0) {
					for (final MatchPlayer matchPlayer : matchPlayers) {
						playerNames.add(matchPlayer.userId);
					}			
					updateFooterText();
				}
			}			
		}

		// Same removal and refill logic as the MatchStub branch of onReceivePlayerTypeUpdate.
		// leavingMatchPlayer must not be null.
		@Override
		public final void onReceivePlayerLeftRoom(final MatchPlayer leavingMatchPlayer) {

			// Remove this player name, try to remove him from the name list
			String userId = leavingMatchPlayer.userId;
			if (playerNames.remove(userId)) {

				// Players names removed from the array
				updateFooterText();
				return;
			}

			LoadingPlayerView loadingPlayerView = null;
			final int childCount = opponentsGrid.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final LoadingPlayerView view = (LoadingPlayerView) opponentsGrid.getChildAt(i);
				if (view != null) {
					final MatchPlayer viewMatchPlayer = view.getPlayer();
					if (viewMatchPlayer != null) {
						if (viewMatchPlayer.userId.equalsIgnoreCase(userId)) {
							loadingPlayerView = view;
						}
					}
				}
			}

			if (loadingPlayerView != null) {

				// Remove the item from the view and replace it with someone else from the accumulated player names
				opponentsGrid.removeView(loadingPlayerView);

				// Try to refill the players grid while there are still new names to show
				if (playerNames.size() > 0) {

					// Try to find this player in the room
					final String newUserId = playerNames.get(0);
					final MatchPlayer matchPlayer = tournamentManager.getPlayer(newUserId);
					if (matchPlayer != null) {
						playerNames.remove(0);
						addOpponent(matchPlayer);
						updateFooterText();
					}

				} else {	

					// In case of no more player names in the memory buffer, it's time to resume the connection state
					if (opponentsGrid.getChildCount() == 0) {

						// Try to show the again the connecting state (if we were removed from the room)
						final NPTournamentGameModeType gameType = tournamentGame.tournament.getGameModeType();
						switch (gameType) {
						case NPSyncMode:
							startIndicatorTimer();
							break;
						case NPHybridMode:
							showConnectingState();
							break;
						case NPAsyncMode:
							NPLog.e("During tournament loading - an asynch opponent managed unexpectedly to leave the room");
							break;
						default:
							NPLog.e("Unknown game mode " + gameType + " for tournament " + tournamentGame.tournament.getId());
							break;
						}
					}
				}				
			}
		}

		// From here on showCountDown does nothing until onReceiveRoomLockCanceled. The flag is set
		// even when millis is too small to start the countdown.
		@Override
		public final void onReceiveRoomLocked(final int millis) {

			// Mark this room as locked and disregard any countdown event
			roomLocked = true;

			// If the time to message is large enough for us to open the new animation, initiate the ui transition and start count down a bit
			if (millis > 1000) {
				// Reached only when more than one second remains. Any earlier timer is cancelled
				// first, so two countdowns never run at once.
				resetCountDown();

				// Set the current counter value
				countDownSeconds = millis / 1000;
				// countDownSeconds is truncated to whole seconds: 4500 ms displays 4.
				updateCountDownText();

				// The wheel fades out over 300 ms, and only then does ExpiryTimerOwner start the
				// timer. The timer gets the full millis; the fade time is not subtracted.
				final AlphaAnimation clearAnimation= new AlphaAnimation(progressWheel.getAlpha(), 0.0f);
				clearAnimation.setDuration(300);
				clearAnimation.setAnimationListener(new ExpiryTimerOwner(TournamentLoadingFragment.this, millis));
				progressWheel.startAnimation(clearAnimation);
			}
		}				

		@Override
		public final void onReceiveRoomLockCanceled() {			
			// Clearing the lock lets showCountDown bring back the spinning wheel. resetCountDown
			// also cancels a running timer and blanks the number.
			roomLocked = false;
			resetCountDown();
			showCountDown();
		}

		// Both error callbacks show the same no-network alert. Its button calls dismissDialog,
		// which also leaves the room.
		@Override
		public final void onEncounterWebServicesError(final Throwable throwable) {
			Analytics.logEvent("NPA_TOURNAMENT_LOADING_FAILED_NO_NETWORK");
			showAlert(R.string.np__string_service_general_no_network_dialog_text_key, new View.OnClickListener() {

				@Override
				public final void onClick(final View v) {
					dismissDialog();
				}
			});
		}

		@Override
		public final void onEncounterTablerError() {
			Analytics.logEvent("NPA_TOURNAMENT_LOADING_FAILED_NO_NETWORK");
			showAlert(R.string.np__string_service_general_no_network_dialog_text_key, new View.OnClickListener() {

				@Override
				public final void onClick(final View v) {
					dismissDialog();
				}
			});
		}

		// disconnect(false) only stops listening and the timers; the room connection is kept for
		// the match. The host activity must be a NextpeerActivity or the cast below throws.
		@Override
		public final void onTournamentStart(final int randomSeed) {

			// Stop the count down
			resetCountDown();

			// Disconnect from the listener and close the fragment
			disconnect(false);

			CacheInitializer.getInstance().initialize();

			// Ask the activity to drop us at once and switch the view
			final NextpeerActivity activity = (NextpeerActivity) getActivity();
			activity.onShouldDismiss(false);
		}
	};

	/**
	 * Will cause the fragment to load the specified game.
	 * @param tournamentGame The tournament game to load.
	 * @param inBundle The original bundle that was passed to the fragment.
	 * @return Will return the given bundle with the modification for loading the specified game.
	 */
	public static Bundle putTournamentGame(final TournamentGame tournamentGame, final Bundle inBundle) {
		// The key "selectedTournamentGame" must match the one read in onCreate. A null game
		// throws. The given bundle is modified and returned; no new bundle is made.
		if (tournamentGame == null) {
			throw new IllegalArgumentException("putTournamentGameInBundle has to accept tournamentGame, not null");
		}
		inBundle.putSerializable("selectedTournamentGame", tournamentGame);
		return inBundle;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make sure the we receive bundle arguments
		final Bundle args = getArguments();
		// The fragment cannot work without a game, so missing arguments or a missing key fail at
		// creation.
		if (args == null) {
			throw new IllegalArgumentException("No arguments were given.");
		}

		// Make sure that the right kind of argument was given
		tournamentGame = null;
		if (args != null && args.containsKey("selectedTournamentGame")) {
			tournamentGame = (TournamentGame) args.getSerializable("selectedTournamentGame");
		}

		// Make sure the we got game mode
		if (tournamentGame == null) {
			throw new IllegalArgumentException("No given serialized tournament game was given.");
		}

		// Get the tournament manager
		tournamentManager = TournamentManager.getInstance();

		// Allocate the list of names
		playerNames = new ArrayList<String>();
	}

	@Override
	public final void onStart() {
		super.onStart();
		// This registration is undone by EventBus.getDefault().unregister(this) in onStop.
		EventBus.getDefault().register(this);

		// Store the data in case we have a large screen
		final Resources resources = getActivity().getResources();
		// The masked size class is compared with >=, so both LARGE and XLARGE screens count as
		// large.
		isLargeScreen = ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	@Override
	public final void onResume() {
		super.onResume();
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_DISPLAYED");

		// The current player view is built only on the first resume, so later resumes do not add a
		// second copy.
		if (currentPlayerView == null) {
			// Create the holder which holds the current player loading item
			final NPUserProfile.ProfileData profileData = ProfileManager.getInstance().getCurrentProfile().profileData;

			String staticImageUrl = null;
			if (SessionManager.getInstance().isStaticImageEnabled()) {
				staticImageUrl = profileData.staticImageUrl;
			}

			// The static image URL is passed only when the session enables it; otherwise it is
			// null.
			final MatchPlayer currentMatchPlayer = new MatchPlayer(profileData.userId, PlayerType.Human, profileData.name, staticImageUrl, profileData.countryCode, null, profileData.level);
			final LoadingPlayerView.PlayerItemSize itemSize = isLargeScreen ? LoadingPlayerView.PlayerItemSize.L : LoadingPlayerView.PlayerItemSize.M;
			currentPlayerView = createOpponentView(currentMatchPlayer, itemSize);
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			currentPlayerContainer.addView(currentPlayerView, layoutParams);
		}

		// Keeps resumes from reconnecting. Registering the listener and calling connect happen at
		// most once per fragment instance.
		if (connectRequested) {			
			NPLog.d("connectToTournament called more than once, ignoring this call.");
			return;
		}

		// The listener is added before connect below, so room events raised during connect are not
		// missed.
		connectRequested = true;

		// Listen to the room events
		tournamentManager.addListener(roomListener);

		// Reset the contdown
		resetCountDown();

		// Update according to the requested game mode (from intent data)
		if (tournamentGame != null && tournamentGame.tournament != null) {

			final NPTournamentGameModeType gameType = tournamentGame.tournament.getGameModeType(); 
			switch (gameType) {

			// Sync mode: the spinner shows now. Five seconds later IndicatorTimerTask hides it and
			// may offer the sync-wait prompt.
			case NPSyncMode:

				// Start the timer poll for the tournament
				startIndicatorTimer();
				break;

			case NPHybridMode:				
				// Hybrid buddies games get a one-shot 5000 ms check that shows a toast if no
				// opponent has appeared by then.
				if (tournamentGame.type == TournamentGame.TournamentType.Buddies) {
					cancelBuddiesTimer();

					// Allocate a new timer and set a timer for about 5 seconds, we should consider as a unanswered call and notify the user about it
					buddiesTimer = new Timer();
					buddiesTimer.schedule(new BuddiesTimerTask(this), 5000);
				}
				showConnectingState();
				break;

			// Async mode has no connecting state; the countdown wheel shows at once.
			case NPAsyncMode:
				showCountDown();
				break;	

			default:
				NPLog.e("Unknown game mode " + tournamentGame.tournament.getGameModeType() + " for tournament " + tournamentGame.tournament.getId());
				break;
			}

		} else {
			NPLog.e("Could not show the connecting to room indicator as there is not any tournament game.");
		}

		// Connect to the tournament game
		tournamentManager.connect(tournamentGame);
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Undoes the registration made in onStart.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// A user cancel leaves the room, not just the listener.
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_CANCELLED");
		disconnect(true);
		super.onCancel(dialog);		
	}

	@Override
	public final void dismissDialog() {
		// Every dismissal through this method leaves the room and stops all timers.
		disconnect(true);
		super.dismissDialog();
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		
		final View view = inflater.inflate(R.layout.np__dialog_loading_tournament, container, false);

		currentPlayerContainer = (FrameLayout) view.findViewById(R.id.np__tournament_loading_current_player_container);
		footerTextView = (TextView) view.findViewById(R.id.np__tournament_loading_footer_text_view);
		opponentsGridContainer = (RelativeLayout) view.findViewById(R.id.np__tournament_loading_opponents_grid_container);

		syncWaitLayout = (RelativeLayout) view.findViewById(R.id.np__loading_sync_lengthy_wait_layout);

		syncWaitMessage = (TextView) view.findViewById(R.id.np__loading_sync_lengthy_wait_message);
		syncWaitMessage.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_loading_sync_lengthy_wait_text_key)));

		syncCancelButton = (NPButton) view.findViewById(R.id.np__loading_sync_lengthy_wait_cancel_button);
		syncCancelButton.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_loading_sync_lengthy_wait_cancel_button_key)));
		syncCancelButton.setTextColor(getResources().getColor(R.color.np__black));
		syncCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_TOURNAMENT_LOADING_SYNC_MATCH_CANCEL_BUTTON_PRESSED");

				// Cancel the timer
				cancelSyncWait();

				// Dismiss the dialog and the loading screen
				dismissDialog();
			}
		});

		syncContinueButton = (NPButton) view.findViewById(R.id.np__loading_sync_lengthy_wait_continue_button);
		syncContinueButton.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_loading_sync_lengthy_wait_continue_button_key)));
		syncContinueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_TOURNAMENT_LOADING_SYNC_MATCH_CONTINUE_WAITING_BUTTON_PRESSED");

				// Animate out the view and resume the timers
				final AlphaAnimation animation = new AlphaAnimation(syncWaitLayout.getAlpha(), 0.0f);
				animation.setDuration(300);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						// Hide the current view
						syncWaitLayout.setVisibility(View.GONE);

						// Restart the initial timer
						startIndicatorTimer();

						// Show that we are connecting to the room
						showConnectingState();
					}				
				});				
				syncWaitLayout.startAnimation(animation);
			}
		});

		// Create the holder which holds the countdown loading item
		countDownContainer = (RelativeLayout) view.findViewById(R.id.np__loading_tournament_count_down_container);
		countDownTextView = (TextView) view.findViewById(R.id.np__loading_tournament_count_down_text_view);
		progressWheel = (NPProgressWheel) view.findViewById(R.id.progress_wheel);

		// Store the other views holding the loading indication views
		opponentsIndicatorText = (TextView) view.findViewById(R.id.np__tournament_loading_opponents_indicator_text_view);
		opponentsIndicatorImage = (ImageView) view.findViewById(R.id.np__tournament_loading_opponents_indicator_image_view);
		opponentsIndicatorContainer = view.findViewById(R.id.np__tournament_loading_opponents_indicator_container);
		// Starts hidden. The listener callbacks test this visibility to detect the connecting
		// state.
		opponentsIndicatorContainer.setVisibility(View.GONE);

		// The inflated view is handed to the base class as its container argument.
		return super.onCreateView(inflater, (ViewGroup) view, savedInstanceState);
	}

	/**
	 * Handles an incoming cancel loading event.
	 * @param event The incoming event.
	 */
	public final void onEvent(final CancelLoadingEvent event) {
		Analytics.logEvent("NPA_TOURNAMENT_LOADING_CANCELLED");
		dismissDialog();
	}

	/**
	 * Creates a loading opponent view
	 * @param matchPlayer The match player associated with this view.
	 * @param size The size of this loading player.
	 * @return returns a new loading player view.
	 */
	private LoadingPlayerView createOpponentView(final MatchPlayer matchPlayer, final LoadingPlayerView.PlayerItemSize size) {

		// Allocate a new loading player view
		final LoadingPlayerView playerView = new LoadingPlayerView(getActivity(), size);

		// Bind the given player
		playerView.bindPlayer(matchPlayer);

		return playerView;
	}

	/**
	 * Disconnects from the between the room listener and closes all timer tasks.
	 * @param disconnectFromRoom If true we'll also disconnect from the room (this is in case of cancel / done). If false we are disconnecting from the listener only.
	 */
	private void disconnect(final boolean disconnectFromRoom) {

		// Disconnect from the dispatcher
		tournamentManager.removeListener(roomListener);

		// In case of a need, disconnect from the room
		if (disconnectFromRoom) {
			// The room is left only on cancel or dismiss; onTournamentStart passes false to stay
			// connected. The listener is removed first so no further room callbacks touch the
			// views.
			tournamentManager.disconnect();
		}

		// Cancel the buddies timer
		cancelBuddiesTimer();

		// Cancel the extra timers
		cancelIndicatorTimer();

		// Reset the countdown
		resetCountDown();
	}

	/**
	 * Cancels the indicator timer.
	 */
	final void cancelIndicatorTimer() {
		// Nulling the field makes repeated cancels do nothing.
		if (indicatorTimer != null) {
			indicatorTimer.cancel();
			indicatorTimer = null;
		}
	}

	/**
	 * Cancels the buddies timer.
	 */
	final void cancelBuddiesTimer() {
		if (buddiesTimer != null) {
			buddiesTimer.cancel();
			buddiesTimer = null;
		}
	}

	/**
	 * Will show the connecting to indicator state.
	 */
	private void showConnectingState() {

		// Make sure we weren't called twice
		if (indicatorAnimator != null) {
			// A non-null indicatorAnimator marks the connecting state as active. Code that leaves
			// that state must end and null the animator, or this method never runs again.
			return;
		}

		// Hide the countdown first
		if (countDownContainer.getVisibility() != View.GONE) {
			// The countdown fades over 300 ms and becomes GONE only when the fade ends.
			final AlphaAnimation animation = new AlphaAnimation(countDownContainer.getAlpha(), 0.0f);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// Hide the current view
					countDownContainer.setVisibility(View.GONE);
				}				
			});				
			countDownContainer.startAnimation(animation);
		}

		// Update the text according to the tournament type
		String connectingText = null;
		if (tournamentGame.type == TournamentGame.TournamentType.Buddies) {

			// More than one buddy selects the plural text, while a null or one-element list uses
			// the singular. Tournament types other than Buddies and Random leave the text null.
			if (tournamentGame.buddies != null && tournamentGame.buddies.size() > 1) {
				connectingText = LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_loading_buddies_connecting_text_key));
			} else {
				connectingText = LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_loading_buddy_connecting_text_key));
			}

		} else if (tournamentGame.type == TournamentGame.TournamentType.Random) {
			connectingText = LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_loading_random_connecting_text_key));			
		}

		// Set the connecting animation
		indicatorAnimator = ObjectAnimator.ofFloat(opponentsIndicatorImage, "rotation", 0, 360);
		indicatorAnimator.setDuration(1500);
		indicatorAnimator.setRepeatCount(ValueAnimator.INFINITE);
		indicatorAnimator.setRepeatMode(ValueAnimator.RESTART);
		indicatorAnimator.setInterpolator(new LinearInterpolator());
		indicatorAnimator.start();

		// Set the indications text and make sure it's visibile
		opponentsIndicatorText.setText(connectingText);
		opponentsIndicatorText.setVisibility(View.VISIBLE);

		// Set it's view state and make it visible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setAlpha exists only from API 11 (HONEYCOMB); on older versions the alpha is left as
			// it is.
			opponentsIndicatorContainer.setAlpha(1.0f);
		}
		opponentsIndicatorContainer.setVisibility(View.VISIBLE);			
	}

	/**
	 * Will show the countdown until the match starts.
	 */
	private void showCountDown() {

		// Check if countdown is visibile
		if (countDownContainer.getVisibility() == View.VISIBLE) {
			// Already visible, so the wheel is not restarted.
			return;
		}

		// Check if the room is locked, if so we'll show the count down when we get the next locked update
		if (roomLocked) {
			// While the room is locked, onReceiveRoomLocked and ExpiryTimerOwner control the
			// countdown.
			return;
		}

		// Set the view state as visibile
		progressWheel.spin();
		countDownContainer.setVisibility(View.VISIBLE);	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			countDownContainer.setAlpha(1.0f);
		}
	}

	/**
	 * Fades out the sync wait view (if shown) and shows the countdown.
	 */
	private void cancelSyncWait() {
		// Acts only while the prompt is shown. After the fade the countdown appears, unless the
		// room is locked.
		if (syncWaitLayout.getVisibility() == View.GONE) {
			return;
		}
		Analytics.logEvent("NPA_TOURNAMENT_SYNC_MATCH_LOADING_CANCELLED");
		final AlphaAnimation animation = new AlphaAnimation(syncWaitLayout.getAlpha(), 0.0f);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				syncWaitLayout.setVisibility(View.GONE);
				showCountDown();
			}

		});
		syncWaitLayout.startAnimation(animation);
	}

	/**
	 * Will reset the count down to the tournaments until it and replaces it with an infinite spinning progress wheel.
	 * @note Will also reset the countdown timer.
	 */
	final void resetCountDown() {

		// Stop the timer if was already in progress
		if (countDownTimer != null) {
			// Nulling the field lets ExpiryTimerOwner install a fresh timer and turns later resets
			// into no-ops for the timer.
			countDownTimer.cancel();
			countDownTimer = null;
		}

		// Reset all counter and time
		countDownSeconds = 0;

		// Update the text to be empty
		updateCountDownText();
	}

	/**
	 * Will try to start the indicator timer before showing the indicator.
	 */
	private void startIndicatorTimer() {

		// Show the Connecting to room indicator immediately
		showConnectingState();

		// One-shot: 5000 ms after the spinner appears, IndicatorTimerTask hides it. A timer still
		// pending from an earlier start is cancelled first.
		cancelIndicatorTimer();
		indicatorTimer = new Timer();
		indicatorTimer.schedule(new IndicatorTimerTask(this), 5000);
	}

	/**
	 * Update the current count down in the count down text view.
	 */
	final void updateCountDownText() {
		// Zero or a negative value shows an empty string, which is how resetCountDown blanks the
		// view.
		if (countDownSeconds <= 0) {
			countDownTextView.setText("");
		} else {
			countDownTextView.setText(String.format("%d", countDownSeconds));
		}
	}

	/**
	 * Updates the footer text view according to the players names.
	 * @note Handles the situation where we need to hide the footer.
	 */
	private void updateFooterText() {

		// Get the current size of names
		final int namesCount = playerNames.size();
		// An empty queue hides the footer.
		if (namesCount <= 0) {
			footerTextView.setVisibility(View.GONE);
		} else {

			// Make sure we are visible (for the first time)
			if (footerTextView.getVisibility() == View.GONE) {
				footerTextView.setVisibility(View.VISIBLE);
			}

			// One queued name uses a separate string with no count. More names pass namesCount, so
			// 2 queued names show the number 2 with the localized label.
			if (namesCount == 1) {

				// One more player
				footerTextView.setText(getResources().getString(R.string.np__tournament_loading_footer_text_one_player, LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_loading_footer_more_one_player_label_key))));

			} else {

				// More then one player
				footerTextView.setText(getResources().getString(R.string.np__tournament_loading_footer_text_more_then_one_player, namesCount, LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_loading_footer_more_players_lable_key))));
			}
		}
	}

	/**
	 * Adds a new opponent to the layout.
	 * @param matchPlayer The new opponent to add.
	 */
	private void addOpponent(final MatchPlayer matchPlayer) {
		LoadingPlayerView.PlayerItemSize itemSize = LoadingPlayerView.PlayerItemSize.M;

		// Resize the opponent (if necessary)
		final int childCount = opponentsGrid.getChildCount();
		// The first opponent gets the big size: L on large screens, M otherwise. From the second
		// opponent on, every view shrinks to M or S. On a phone, for example, one opponent is M,
		// and adding a second makes both S.
		if (childCount != 0) {
			itemSize = isLargeScreen ? LoadingPlayerView.PlayerItemSize.M : LoadingPlayerView.PlayerItemSize.S;

			// Resize all the rest of the children
			for (int i = 0; i < childCount; i++) {
				final LoadingPlayerView view = (LoadingPlayerView) opponentsGrid.getChildAt(i);
				if (view != null) {
					view.setSize(itemSize);
				}
			}
		} else {		
			itemSize = isLargeScreen ? LoadingPlayerView.PlayerItemSize.L : LoadingPlayerView.PlayerItemSize.M;
		}	

		// Allocate a new loading player view
		final LoadingPlayerView playerView = createOpponentView(matchPlayer, itemSize);

		// Add the opponent to the grid
		opponentsGrid.addView(playerView);
	}

	/**
	 * Fades out the connecting indicator and then offers the user to keep waiting.
	 */
	final void hideConnectingIndicator() {
		// Acts only while the indicator is visible. If an opponent has already hidden it, no
		// sync-wait prompt is offered.
		if (opponentsIndicatorContainer.getVisibility() == View.VISIBLE) {
			final AlphaAnimation animation = new AlphaAnimation(opponentsIndicatorContainer.getAlpha(), 0.0f);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (indicatorAnimator != null) {			
						indicatorAnimator.end();					
					}
					indicatorAnimator = null;
					opponentsIndicatorContainer.setVisibility(View.GONE);
					// showSyncWait checks the grid again, so the prompt appears only if there are
					// still no opponents.
					showSyncWait();
				}				
			});				

			opponentsIndicatorContainer.startAnimation(animation);			 
		}
	}

	/**
	 * Shows the sync wait view in case no opponent arrived yet.
	 */
	private void showSyncWait() {
		// Shown only when the grid is empty and the prompt is not already visible.
		if (syncWaitLayout.getVisibility() != View.VISIBLE && opponentsGrid.getChildCount() <= 0) {
			Analytics.logEvent("NPA_TOURNAMENT_SYNC_MATCH_LOADING_DISPLAYED");
			syncWaitLayout.setVisibility(View.VISIBLE);
			final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(300);
			fadeIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// An opponent may join during the 300 ms fade-in. The prompt is then hidden
					// again with alpha 0 so it does not stay on screen.
					if (opponentsGrid.getChildCount() > 0) {
						syncWaitLayout.setVisibility(View.GONE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	
							syncWaitLayout.setAlpha(0.0f);
						}
					} else {
						syncWaitLayout.setVisibility(View.VISIBLE);
					}
				}									
			});
			syncWaitLayout.startAnimation(fadeIn);
		}
	}
}
