package com.pelverix.android.ui.ranking;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerSettings;
import com.pelverix.android.R;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the in-game ranking view as a window overlay while a tournament is running.
 */
final public class RankingOverlayManager {

	/**
	 * Single shared instance. Only the first initialize call creates it, so later calls keep the
	 * first context.
	 */
	private static RankingOverlayManager instance = null;
	
	/**
	 * Initialize the overlay manager, needed in order to show any rank overlay. 
	 * @param context The {@link Context} used for the initialization (usually the application context).
	 */
    public static void initialize(Context context) {
    	
    	// Check if manager is initialized
    	if (instance != null) {
    		return;
    	}
    	
    	// Create instance and initialize member
		instance = new RankingOverlayManager(context);
	}
    
    /**
     * Get an instance of the overlay manager
     * @return The overlay manager, or null if none was initialized before.
     */
    public static RankingOverlayManager getInstance() {
    	if (instance == null) {
    		NPLog.warnToConsoleInAnyCase("Tried to access " + RankingOverlayManager.class.getSimpleName() + " without initialize it first");
    	}
    	return instance;
    }
	    
	// Window manager used for adding and removing the view as an overlay
	final private WindowManager windowManager;
	
	// Prevent showing the ranking overlay if not enabled
	private boolean enabled = false;
	
	private NPRanksView rankView = null;
	private final Context context;

	/**
	 * Tasks posted here run on the main thread, where every add and remove of the overlay window
	 * happens, whichever thread posts them.
	 */
	private final Handler handler = 
			new Handler(Looper.getMainLooper());
	
	/**
	 * Removes the view before adding it again, because adding a view that is already attached to
	 * the window manager throws.
	 */
	private final Runnable showRankViewTask = new Runnable() {
		
		@Override
		public final void run() {
			if (rankView != null) {
				// Remove the view from the parent if needed
				if (rankView.getParent() != null) {
					windowManager.removeView(rankView);
				}
				
				final Resources res = context.getResources();
				final int xPadding = (int) res.getDimension(R.dimen.np__ranks_display_view_x_layout_padding);
				final int yPadding = (int) res.getDimension(R.dimen.np__ranks_display_view_y_layout_padding);
				
				int x = 0;
				int y = 0;
				int gravity;
				// For each position, x and y are offsets from the edges named by the gravity. A
				// RIGHT or BOTTOM gravity measures from the right or bottom edge, so the padding
				// stays positive. Centered axes keep an offset of 0.
				switch (Nextpeer.getNextpeerSettings().inGameNotificationPosition) {
					case TOP:
						gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
						
						y = yPadding;
						break;
					case TOP_LEFT:
						gravity = Gravity.LEFT | Gravity.TOP;
						
						x = xPadding;
						y = yPadding;
						break;
					case TOP_RIGHT:
						gravity = Gravity.RIGHT | Gravity.TOP;
						
						x = xPadding;
						y = yPadding;
						break;
					case BOTTOM:
						gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
						
						y = yPadding;
						break;
					case BOTTOM_LEFT:
						gravity = Gravity.LEFT | Gravity.BOTTOM;
						
						x = xPadding;
						y = yPadding;
						break;
					case BOTTOM_RIGHT:
						gravity = Gravity.RIGHT | Gravity.BOTTOM;
						
						x = xPadding;
						y = yPadding;
						break;
					case LEFT:
						gravity = Gravity.LEFT;
						
						x = xPadding;
						break;
					case RIGHT:
						gravity = Gravity.RIGHT;
						
						x = xPadding;
						break;
					default:
						// Default to top center
						gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				}
				
				// Set the layout parameters to show the view as an overlay
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			                                     WindowManager.LayoutParams.WRAP_CONTENT, 
			                                     WindowManager.LayoutParams.WRAP_CONTENT,
			                                     WindowManager.LayoutParams.TYPE_TOAST,
			                                     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
			                                     WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
			                                     PixelFormat.TRANSLUCENT);
				
				// Set the position of the overlay
				params.x = x;
				params.y = y;
				params.gravity = gravity;
				
				// None of the gravities chosen above includes a fill flag, so these weights only
				// take effect if such a position is added.
				if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
					params.horizontalWeight = 1.0f;
				}
				if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
					params.verticalWeight = 1.0f;
				}
				
				windowManager.addView(rankView, params);
			}
		}
	};
	
	/**
	 * Clearing rankView makes the next pulse build a new view, which picks up the style and
	 * alignment settings as they are then.
	 */
	private final Runnable hideRankViewTask = new Runnable() {

		@Override
		public final void run() {
			if (rankView != null) {
				if (rankView.getParent() != null) {
					windowManager.removeView(rankView);
				}
				rankView = null;
			}
		}
	};
	
	private final TournamentListener tournamentListener = new TournamentListener() {
		
		@Override
		public final void onEncounterWebServicesError(Throwable error) {
			removeRankView();
		}
		
		@Override
		public final void onEncounterTablerError() {
			removeRankView();
		}
		
		@Override
		public final void onCurrentPlayerFinished() {
			removeRankView();
		}

		@Override
		public final void onTournamentEnd() {
			removeRankView();
		}
		
		@Override
		public final void onReceiveTournamentPulse() {
			// Pulses are ignored while the overlay is disabled or no tournament is active.
			if (!enabled || !TournamentManager.getInstance().isTournamentActive()) {
				return;
			}
			
			final List<MatchPlayer> registeredPlayers = TournamentManager.getInstance().getRankedPlayers();
			final int numberOfPlayers = registeredPlayers.size();
			if (numberOfPlayers < 2) {
				// This only matters if there are 2 or more players
				return;
			}
			
			// Counts the players listed before the first current-player entry, giving a zero-based
			// rank. If the current player is absent, the rank equals numberOfPlayers.
			boolean reachedThisPlayer = false;
			int currentPlayerRank = 0;
			for (MatchPlayer player : registeredPlayers) {
				if (!reachedThisPlayer && player.isCurrentPlayer()) {
					reachedThisPlayer = true;
				}
				
				if (!reachedThisPlayer) {
					currentPlayerRank++;
				}
			}
			
			// Picks a window of up to three players that starts one above the current player,
			// clamped to the list. With 5 players and rank 3: min(2, 2) = 2, so players 2 to 4.
			// With rank 0: max(-1, 0) = 0. With 2 players the start is always 0.
			final int startRank = Math.max(Math.min(currentPlayerRank - 1, numberOfPlayers - 3), 0);
			// This is a count of players, not an index, so startRank + shownCount never exceeds
			// numberOfPlayers.
			final int shownCount = Math.min(3, numberOfPlayers);
			
			final List<MatchPlayer> players = registeredPlayers.subList(startRank, startRank + shownCount);
			final List<String> playerPictures = new ArrayList<String>(players.size());
			for (MatchPlayer player : players) {
				// A null image URL becomes an empty string, so there is one picture entry for each
				// shown player.
				String pictureUrl = "";
				if (player.avatarUrl != null) {
					pictureUrl = player.avatarUrl;
				}
				
				playerPictures.add(pictureUrl);
			}
			
			if (rankView == null) {
				// This local variable shadows the field. An unknown style or alignment throws
				// before the field is assigned.
				NPRanksView rankView;
				final NextpeerSettings.NextpeerRankingDisplayStyle style = Nextpeer.getNextpeerSettings().inGameNotificationStyle;
				switch (style) {
					case SOLO:
						rankView = new NPRanksSoloView(context);
						break;
					case LIST:
						final NextpeerSettings.NextpeerRankingDisplayAlignment alignment = Nextpeer.getNextpeerSettings().inGameNotificationAlignment;
						switch (alignment) {
							case HORIZONTAL:
								rankView = new NPRanksListHorizontalView(context);
								break;
							case VERTICAL:
								rankView = new NPRanksListVerticalView(context);
								break;
							default:
								throw new IllegalArgumentException("Unknown notification alignment, could not create list rank view. Notification alignment = " + alignment);
						}
						
						break;
					default:
						throw new IllegalArgumentException("Unknown notification style, could not create view. Notification Style = " + style);
				}
				
				// The field is set before the show task is posted, because that task reads the
				// field on the main thread.
				RankingOverlayManager.this.rankView = rankView;
				rankView.setRanks(startRank, shownCount, playerPictures, currentPlayerRank, numberOfPlayers);
				// The show task is posted only when a view is created. Later pulses just update
				// the view already attached.
				handler.post(showRankViewTask);
			}
			else {
				// If rank view already exists, simply update it
				rankView.updateRanks(startRank, shownCount, playerPictures, currentPlayerRank);
			}
		}
	}; 
	
	/**
	 * Set this to false if you wish the ranking view to not to be shown.
	 * @param enabled
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled && rankView != null) {
			removeRankView();	
		}
	}
	
	/**
	 * Hide the ranking view
	 */
	public final void hide() {
		if (rankView != null) {
			// This posts only if a view exists. removeRankView always posts, and the task itself
			// checks for null.
			handler.post(hideRankViewTask);
		}
	}
	
	private RankingOverlayManager(Context context) {
		// Register as a tournament listener
		TournamentManager.getInstance().addListener(tournamentListener);
		
		// The window manager comes from the context passed to initialize, which is also used to
		// build the views.
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		// By default, the manager is initialized with the ranking overlay enabled
		enabled = true;
		
		// Store the context
		this.context = context;
	}

	private void removeRankView() {
		handler.post(hideRankViewTask);
	}
}
