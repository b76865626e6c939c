package com.pelverix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import bolts.Task;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.cache.CacheInitializer;
import com.pelverix.android.challenges.ChallengeManager;
import com.pelverix.android.common.ApiConstants;
import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.PushNotifier;
import com.pelverix.android.events.LaunchEvent;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.model.EventReason;
import com.pelverix.android.model.FinishReason;
import com.pelverix.android.model.MatchPlayer;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.push.PushServiceManager;
import com.pelverix.android.screenshot.ScreenshotTakerImpl;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.tournament.TournamentInfo;
import com.pelverix.android.tournament.TournamentListener;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.DisplayManager;
import com.pelverix.android.ui.dialog.BackgroundProvider;
import com.pelverix.android.ui.elements.LoadingIndicator;
import com.pelverix.android.ui.moments.MomentsShareQueue;
import com.pelverix.android.ui.ranking.RankingOverlayManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * <b>Nextpeer Android SDK API</b><br><br>
 * The Nextpeer class is the main entry point for using the Nextpeer Android SDK.<br><br>
 * <b>Initializing the SDK</b><br><br>
 * Use the following main initialization method exactly once during the lifetime of your application:<br>
 * {@link #initialize(NextpeerConfiguration)}<br><br>
 * <b>Starting the SDK</b><br><br>
 * For every Activity class where you are going to use Nextpeer, you must call the following method:<br>
 * {@link #onStart()} for the Activity {@link android.app.Activity#onStart()} method
 *
 */
public final class Nextpeer
{
	
	// The singleton
	private static Nextpeer instance = null;

	// Save the application context
	private Context appContext	= null;

	// The game key for this application
	private final String gameKey;

	// Keep the callback listener
	private final NextpeerListener listener;
	
	// A screenshot taker
	private final NextpeerScreenshotTaker screenshotTaker;
	
	// Hold the settings for this player
	private NextpeerSettings settings = null;

	// Keep track if Nextpeer was started
	private boolean started = false;
	
	// Keep track if we are in a tournament
	private boolean inTournament = false;
	
	// Keep track to see if the user attempted to launch Nextpeer.
	private boolean launchInProgress = false;
	
	// Handler to the main thread, used to post UI tasks on it.
	private Handler mainHandler = null;

	//
	// Tournament listener that forwards the tournament events to the client listener.
	//
	private final TournamentListener tournamentCallbacks = new TournamentListener()
	{

		@Override
		public void onTournamentStart( int randomSeed )
		{
			// The flag is set before any of the null checks below, so it stays true even when no
			// start data can be built and the client listener is never called.
			inTournament = true;

			final TournamentManager tournamentManager = TournamentManager.getInstance();
			if( tournamentManager == null )
				return;

			TournamentInfo tournament = tournamentManager.getCurrentTournament();
			if( tournament == null )
				return;

			ProfileManager profileManager = ProfileManager.getInstance();
			if( profileManager == null )
				return;

			NPUserProfile profile = profileManager.getCurrentProfile();
			if( profile == null )
				return;

			// The count includes the current player but the list built below excludes them; with 4
			// match players the count is 4 and the list holds 3.
			final int tournamentPlayersCount = tournamentManager.getPlayers().size();

			// The profile checks above mean this returns a player, so currentPlayer is non-null
			// inside the loop.
			final NextpeerTournamentPlayer currentPlayer = getCurrentPlayerDetails();

			final List< NextpeerTournamentPlayer > tournamentPlayers = new ArrayList< NextpeerTournamentPlayer >();
			for( final MatchPlayer player : tournamentManager.getPlayers() )
			{
				// Players are matched by playerId only, so the current player is filtered out by
				// id and not by name.
				if( TextUtils.equals( player.userId, currentPlayer.playerId ) == false )
				{
					tournamentPlayers.add( new NextpeerTournamentPlayer( player.userId, player.name, player.avatarUrl, player.isOnline() ) );
				}
			}

			final NextpeerTournamentStartData startInfo = new NextpeerTournamentStartData( tournament.getId(), tournament.getName(), randomSeed, 
					currentPlayer, tournamentPlayers, tournamentPlayersCount );

			Nextpeer.getNextpeerListener().onTournamentStart( startInfo );
		}

		public void onEncounterTablerError()
		{
			if( inTournament == false )
				return;
		}

		public void onTournamentEnd()
		{
			// Cleared first so the flag drops even if the data below is missing and the callback
			// is skipped.
			inTournament = false;

			final TournamentManager tournamentManager = TournamentManager.getInstance();
			if( tournamentManager == null )
				return;

			TournamentInfo tournament = tournamentManager.getCurrentTournament();
			if( tournament == null )
				return;

			ProfileManager profileManager = ProfileManager.getInstance();
			if( profileManager == null )
				return;

			NPUserProfile profile = profileManager.getCurrentProfile();
			if( profile == null )
				return;

			// Same split as on start: the count covers everyone, while the list leaves out the
			// current player.
			final int tournamentPlayersCount = tournamentManager.getPlayers().size();
			final NextpeerTournamentPlayer currentPlayer = getCurrentPlayerDetails();

			final List< NextpeerTournamentPlayer > players = new ArrayList< NextpeerTournamentPlayer >();
			for( final MatchPlayer player : tournamentManager.getPlayers() )
			{
				if( TextUtils.equals( player.userId, currentPlayer.playerId ) == false )
				{
					players.add( new NextpeerTournamentPlayer( player.userId, player.name, player.avatarUrl, player.isOnline() ) );
				}
			}

			final NextpeerTournamentEndData endInfo = new NextpeerTournamentEndData( tournament.getId(), currentPlayer, 
					players, tournamentPlayersCount );

			// The listener runs before the profile is cleared, so getCurrentPlayerDetails() still
			// works inside onTournamentEnd; afterwards it returns null until the profile is loaded
			// again.
			Nextpeer.getNextpeerListener().onTournamentEnd( endInfo );

			ProfileManager.getInstance().clearProfile();
		}

		@Override
		public void onReceiveTournamentPulse()
		{
			final TournamentManager tournamentManager = TournamentManager.getInstance();
			if( tournamentManager == null )
				return;

			// Unlike the start and end data, the status includes the current player.
			final List< MatchPlayer > tournamentPlayers = tournamentManager.getRankedPlayers();

			final List< NextpeerTournamentPlayerResult > playersScore = new ArrayList< NextpeerTournamentPlayerResult >();

			for( MatchPlayer player : tournamentPlayers )
			{
				// The two flags are derived from the finish reason, so a player who has Finished
				// has both flags false; getFinishReason() must be non-null here.
				playersScore.add( new NextpeerTournamentPlayerResult( new NextpeerTournamentPlayer( player.userId, player.name, player.avatarUrl, player.isOnline() ), 
						player.getFinishReason().equals( FinishReason.InPlay ), 
						player.getFinishReason().equals( FinishReason.Forfeit ), 
						player.getScore() != null ? player.getScore().intValue(): 0 ) );
			}

			final NextpeerTournamentStatusInfo statusInfo = new NextpeerTournamentStatusInfo( playersScore );

			Nextpeer.getNextpeerListener().onReceiveTournamentStatus( statusInfo );
		}

		@Override
		public void onReceiveReliableCustomMessage( byte[] data, MatchPlayer opponent )
		{
			final NextpeerTournamentCustomMessage tournamentCustomMessage = new NextpeerTournamentCustomMessage( opponent.userId, opponent.name, opponent.avatarUrl, data, opponent.isOnline() );

			Nextpeer.getNextpeerListener().onReceiveTournamentCustomMessage( tournamentCustomMessage );
		}

		@Override
		public void onReceiveUnreliableCustomMessage( byte[] data, MatchPlayer opponent )
		{
			final NextpeerTournamentCustomMessage tournamentCustomMessage = new NextpeerTournamentCustomMessage( opponent.userId, opponent.name, opponent.avatarUrl, data, opponent.isOnline() );

			Nextpeer.getNextpeerListener().onReceiveUnreliableTournamentCustomMessage( tournamentCustomMessage );
		}

		@Override
		public void onFireSyncEvent(String eventName, EventReason reason) {

			// Any reason not listed below keeps ALL_REACHED. The reason must be non-null, because
			// a switch on a null enum throws NullPointerException.
			NextpeerSynchronizedEventFire event = NextpeerSynchronizedEventFire.ALL_REACHED;

			switch (reason) {
			case ALL_REACHED:
				event = NextpeerSynchronizedEventFire.ALL_REACHED;
				break;
			case TIMEOUT:
				event = NextpeerSynchronizedEventFire.TIMEOUT;
				break;
			case ALREADY_FIRED:
				event = NextpeerSynchronizedEventFire.ALREADY_FIRED;
				break;
			}
			Nextpeer.getNextpeerListener().onReceiveSynchronizedEvent(eventName, event);

		}
	};

	/**
	 * Initializes Nextpeer for usage.<br>
	 * This method should be called only once during the lifetime of your application.<br>
	 * Call this method before you call onStart() and before you call launch().<br>
	 * 
	 * @param context Any android context for your application. Preferably, save a valid application context.<br>
	 * 
	 * @param gameKey The game key for this application.<br>
	 * 
	 * @param listener A listener object to receive callback events
	 * 
	 * @deprecated Use {@link #initialize(NextpeerConfiguration)} instead.
	 */
	@Deprecated
	public static final void initialize( Context context, String gameKey, NextpeerListener listener )
	{
		// The overloads only build a NextpeerConfiguration, so every entry point goes through the
		// same single-instance check.
		initialize(new NextpeerConfiguration(context, gameKey, listener));
	}
	
	/**
	 * Initializes Nextpeer for usage.<br>
	 * This method should be called only once during the lifetime of your application.<br>
	 * Call this method before you call onStart() and before you call launch().<br>
	 * 
	 * @param context Any android context for your application. Preferably, save a valid application context.<br>
	 * 
	 * @param gameKey The game key for this application.<br>
	 * 
	 * @param listener A listener object to receive callback events
	 * 
	 * @param settings The initial settings you want to use
	 * 
	 * @deprecated Use {@link #initialize(NextpeerConfiguration)} instead.
	 */
	@Deprecated
	public static final void initialize( Context context, String gameKey, NextpeerListener listener, NextpeerSettings settings )
	{
		initialize(new NextpeerConfiguration(context, gameKey, listener).setSettings(settings));
	}
	
	/**
	 * Initializes the Nextpeer SDK for your game.<br>
	 * This method should be called once during the lifetime of your application at the first activity of the game.<br>
	 * <pre>
	 * {@code
	 * public class NextpeerSample extends Activity
	 * {
	 *     public void onCreate( Bundle icicle )
	 *     {
	 *         super.onCreate( icicle );
	 *         ...
	 *         Nextpeer.initialize( new NextpeerConfiguration(getApplicationContext(), "YOUR_GAME_KEY", new MyNextpeerListener()));
	 *     }
	 * }
	 * }
	 * </pre>
	 * Call this method before you call {@link #onStart()} and before you call {@link #launch()}<br>.
	 * 
	 * @param configuration Provides the parameters for Nextpeer SDK initialization.
	 * 
	 */
	public static final void initialize(final NextpeerConfiguration configuration)
	{
		// The first configuration wins; later calls only log, and their context, key, listener and
		// settings are dropped.
		if (Nextpeer.instance != null)
		{
			Log.w("Nextpeer",
					"Warning: Nextpeer already initialized");
			return;
		}
		// The constructor does only light setup. The sub-systems are started later by
		// initializeSdk() from onStart() or launch().
		Nextpeer.instance = new Nextpeer(configuration);
	}
	
	/**
	 * Gets the Nextpeer SDK version
	 * 
	 * @return the version string
	 */
	public static final String getNextpeerVersion()
	{
		// This string also appears in the constructor's log line; both must change together.
		return "2.0.4";
	}
	
	/**
	 * Checks if Nextpeer is initialized
	 * 
	 * @return true if initialized, false otherwise
	 */
	public static final boolean isNextpeerInitialized()
	{
		return Nextpeer.instance != null;
	}

	/**
	 * Informs Nextpeer that your game has become active.<br>
	 * Call this method from the onStart of the Activity class of the game (in the <code>Activity.onStart</code> method).<br>
	 * Make sure to call this for every Activity that your game launches.
	 * <pre>
	 * {@code
	 * @Override
	 * public void onStart()
	 * {
	 *     super.onStart();
	 *     Nextpeer.onStart();
	 * }
	 * }
	 * </pre>
	 * Calling onStart() also checks for pending data from a push notification.
	 */
	public static final void onStart()
	{
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		final Nextpeer sdk = Nextpeer.instance;
		
		// Double-checked on the instance's monitor, which launchWithListener also uses, so
		// initializeSdk() runs at most once whichever of the two calls it first.
		if(Nextpeer.instance.started == false)
		{
			synchronized(Nextpeer.instance)
			{
				if(Nextpeer.instance.started == false)
				{
					// started is set before initializeSdk(), so if initialization throws it is not
					// retried on a later call.
					sdk.started = true;
					sdk.initializeSdk();
				}
			}
		}

		// Only a peek here; the data is read again inside the Runnable.
		if (PushNotifier.getPendingData(Nextpeer.instance.appContext) != null)
		{
			// Make sure we're running on the UI thread
			if (sdk.mainHandler == null)
			{
				// Created on first need and reused, so repeated onStart() calls post to the same
				// main-thread handler.
				sdk.mainHandler = new Handler(Looper.getMainLooper());
			}

			final Runnable r = new Runnable()
			{
				public void run()
				{
					// Read again after the delay because launch() or takePendingData() may clear
					// the data in the meantime; in that case the Runnable does nothing.
					String pendingData = PushNotifier.getPendingData(Nextpeer.instance.getContext());
					if (pendingData != null)
					{
						// Check if we are already in a tournament and if so end it in order to start the newly player tournament
						final TournamentManager manager = TournamentManager.getInstance();
						// No null check on the manager; this relies on initializeSdk() above
						// having set up TournamentManager.
						if (manager.isInTournament())
						{
							manager.endTournament();
						}

						NextpeerActivity.startWithPushMessage( Nextpeer.instance.getContext() );
					}
				}
			};

			// Runs 500 ms later on the main thread, not inside onStart() itself.
			sdk.mainHandler.postDelayed(r, 500);
		}
	}

	/**
	 * Launches Nextpeer UI.
	 */
	public static final void launch()
	{
		launchWithListener(true, null);
	}
	
	/**
	 * Overload for launch method that allows to disable auto-start of {@link NextpeerActivity} with a listener to know when launch is completed.
	 * 
	 * @param showActivity tells whether or not to start NextpeerActivity when Nextpeer is ready.
	 * @param listener is notified when Nextpeer launch is completed.
	 */
	protected static final void launchWithListener(final boolean showActivity, final OnNextpeerLaunchCompletedListener listener)
	{
		// Before initialize() this logs a warning, and the whole launch is skipped.
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		// Nextpeer is only available for Android 3.2 and up, so do not proceed if this is not the Android version.
		if (!isNextpeerSupported())
		{
			Log.w("Nextpeer", "Nextpeer is available from Android API level 13");
			Task.call(new Callable<Void>()
			{
				public Void call()
				{
					Toast.makeText(Nextpeer.instance.appContext,
							"Nextpeer is available for Android versions 3.2 and up only",
							Toast.LENGTH_LONG).show();
					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
			
			return;
		}
		
		// Launch in progress - ignore a launch until it's finished
		if (Nextpeer.instance.launchInProgress)
		{
			return;
		}
		
		Nextpeer.instance.launchInProgress = true;
		
		final LoadingIndicator loadingIndicator = new LoadingIndicator(Nextpeer.instance.appContext);
		
		Task.call(new Callable<Void>() {
			public Void call()
			{
				loadingIndicator.show();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
		
		// Covers callers who never called onStart(); the same lock and flag as in onStart() keep
		// initializeSdk() to a single run.
		if (!Nextpeer.instance.started)
		{
			// Lazy start
			synchronized (Nextpeer.instance)
			{
				if (!Nextpeer.instance.started)
				{
					Nextpeer.instance.started = true;
					Nextpeer.instance.initializeSdk();
					Log.w("Nextpeer", "Warning: You should place a call to Nextpeer.onStart in your Activity.onStart method");
				}
			}
		}
		
		ClientConfig.getInstance().increaseLaunchCount();
		// A launch count of exactly 1 is logged as the first launch; any other value is logged as
		// a regular launch.
		final boolean isFirstLaunch = ClientConfig.getInstance().getLaunchCount() == 1;
		if (isFirstLaunch)
		{
			Analytics.logEvent("NPA_NEXTPEER_FIRST_TIME_LAUNCHED");
		}
		else
		{
			Analytics.logEvent("NPA_NEXTPEER_LAUNCHED");
		}
		
		// Post the launch event
		EventBus.getDefault().post(new LaunchEvent());

		// Check if we are already in a tournament and if so end it in order to start the newly player tournament
		final TournamentManager manager = TournamentManager.getInstance();
		// A running tournament is ended first so the new launch starts from a clean state.
		if (manager != null && manager.isInTournament())
		{
			manager.endTournament();
		}

		// Clear the previous pending data
		PushNotifier.setPendingData(Nextpeer.instance.appContext, null);
		
		final SessionManager sessionManager = SessionManager.getInstance();
		
		// The steps are chained: session registration, then a profile refresh, then the display
		// start listener. Each failure shows the disconnect notice instead of the UI.
		sessionManager.addRegistrationListener(new SessionManager.RegistrationListener()
		{
			public void onRegistrationCompleted(boolean success)
			{
				if (!success)
				{
					Nextpeer.instance.launchInProgress = false;
					loadingIndicator.hide();
					NextpeerActivity.startWithDisconnectNotice( Nextpeer.instance.getContext() );
					return;
				}
				
				ProfileManager.getInstance().refresh(false, new ProfileManager.ProfileCallback() {
					public void onSuccess()
					{
						DisplayManager.getInstance().requestStart(new DisplayManager.StartListener()
						{
							public void allowToStartApplication()
							{
								// With showActivity false and a null listener, nothing visible
								// happens once the launch completes.
								if (showActivity)
								{
									NextpeerActivity.startNextpeerUI(Nextpeer.instance.getContext());
								}
								else if (listener != null)
								{
									listener.onNextpeerLaunchedWithoutStartActivity();
								}
							}
						});
						
						// The flag and the indicator are released as soon as the start listener is
						// registered, not when allowToStartApplication() fires.
						Nextpeer.instance.launchInProgress = false;
						loadingIndicator.hide();
					}
					public void onFailure() {
						Nextpeer.instance.launchInProgress = false;
						loadingIndicator.hide();
						NextpeerActivity.startWithDisconnectNotice( Nextpeer.instance.getContext() );			
					}
				});
			}
		});
	}
	
	/**
	 * Checks if Nextpeer is supported on this device<br><br>
	 * 
	 * <b>Recommendation:</b><br><br>
	 * Nextpeer may not be able to function on all devices, and you must call the isNextpeerSupported method.<br>
	 * If it returns true, call Nextpeer methods. If it returns false, hide all Nextpeer UI and call only your regular game methods.
	 * 
	 * @return True if Nextpeer is currently supported in this Android version (API level 13 and up) and False otherwise
	 */
	public static final boolean isNextpeerSupported()
	{
		// API level 13 is Android 3.2, which matches the message shown to the user.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return true;
		}
		return false;
	}

	/**
	 * This method reports a new score for the player.<br>
	 * Do not call this method with a score that is smaller than 0.
	 * 
	 * @param score The current player score in the current game.
	 */
	public static final void reportScoreForCurrentTournament( final int score )
	{
		// Zero is accepted. The negative check runs before the initialization check, so a negative
		// score throws even when Nextpeer is not initialized.
		if (score < 0)
		{
			Log.e( "Nextpeer", "ERROR: [Nextpeer reportScoreForCurrentTournament] score must be a positive number" );
			throw new IllegalArgumentException( "score cannot be negative" );
		}

		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		final TournamentManager manager = TournamentManager.getInstance();
		if (manager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		
		manager.reportScore( score );
	}

	/**
	 * This method reports the end of the tournament with a final score.
	 * Do not call this method with a score that is smaller than 0.
	 * 
	 * @param score The current player score in the current game
	 * 
	 */
	public static final void reportControlledTournamentOverWithScore( final int score )
	{
		// Zero is accepted. A negative score throws even when Nextpeer is not initialized.
		if (score < 0)
		{
			Log.e( "Nextpeer", "ERROR: [Nextpeer reportControlledTournamentOverWithScore] score must be a positive number" );
			throw new IllegalArgumentException( "score cannot be negative" );
		}

		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		final TournamentManager manager = TournamentManager.getInstance();
		if (manager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}

		// Order: drop the local flag, send the final score, mark the finish reason, then open the
		// results screen.
		Nextpeer.instance.inTournament = false;

		manager.reportScore( score );

		manager.setFinishReason( FinishReason.Finished );

		NextpeerActivity.startWithResults( Nextpeer.instance.appContext );
	}

	/**
	 * This method reports a forfeit for the current tournament.<br>
	 * A tournament that has already ended cannot be forfeited.
	 */
	public static final void reportForfeitForCurrentTournament()
	{
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		final TournamentManager manager = TournamentManager.getInstance();
		if (manager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		
		// An ended tournament returns here before the ranking overlay is touched.
		if ( manager.hasEnded() ) 
		{
			NPLog.i( "Tournament reported already on end, cannot forfeit ended tournament" );
			return;
		}
		
		final RankingOverlayManager rankingOverlayManager = RankingOverlayManager.getInstance();
		
		if (manager != null)
		{
			// The overlay is hidden even when canForfeit() below returns false and the tournament
			// keeps running.
			rankingOverlayManager.hide();
		}

		if (!manager.canForfeit())
		{
			return;
		}

		Nextpeer.instance.inTournament = false;

		manager.endTournament();
	}

	/**
	 * This method pushes data to the other players in the current tournament.<br>
	 * 
	 * @param data The data you would like to push to the players in the same tournament.
	 */
	public static final void pushDataToOtherPlayers( final byte[] data )
	{
		// Null and empty data are rejected before the initialization check, so they throw even
		// when Nextpeer is not initialized.
		if ( null == data || 0 == data.length )
		{
			Log.e( "Nextpeer", "ERROR: [Nextpeer pushDataToOtherPlayers] data must have content" );
			throw new IllegalArgumentException( "data cannot be empty" );
		}
		
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		final TournamentManager manager = TournamentManager.getInstance();
		if (manager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		
		manager.pushData( data );
	}

	/**
	 * An unreliable version of pushDataToOtherPlayers.
	 */
	public static final void unreliablePushDataToOtherPlayers( final byte[] data )
	{
		// Same input rule as pushDataToOtherPlayers.
		if ( null == data || 0 == data.length )
		{
			Log.e( "Nextpeer", "ERROR: [Nextpeer unreliablePushDataToOtherPlayers] data must have content" );
			throw new IllegalArgumentException( "data cannot be empty" );
		}
		
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		final TournamentManager manager = TournamentManager.getInstance();
		if (manager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		
		manager.unreliablePushData( data );
	}
	
	/**
	 * Throws for a null or empty userId. Returns false, after logging, when Nextpeer is not
	 * initialized or not started. Callers run their request only when this returns true.
	 */
	private static final boolean checkUserId(String userId)
	{
		if ( TextUtils.isEmpty( userId ) )
		{
			throw new IllegalArgumentException( "userId cannot be empty or null" );
		}
		
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return false;
		}
		
		final TournamentManager manager = TournamentManager.getInstance();
		if (manager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Modifies the score for the competing player.<br><br>
	 * <b>Note:</b> This function is only available when using the Recording Control API.<br><br>
	 * 
	 * @param userId The id of the player the request is made for; cannot be null or empty.
	 * 
	 * @param scoreModifier A number to change the player's score by. This can be a positive or a negative number.
	 */
	public static final void requestRecordingControlScoreModifier(String userId, int scoreModifier)
	{
		if (checkUserId( userId ))
		{
			TournamentManager.getInstance().modifyScore( scoreModifier, userId );
		}
	}

	/**
	 * Pauses the recording of the competing player's game.<br><br>
	 * <b>Note:</b> This function is only available when using the Recording Control API.<br><br>
	 * 
	 * @param userId The id of the player the request is made for; cannot be null or empty.
	 */
	public static final void requestRecordingControlPauseRecording(String userId)
	{
		if (checkUserId( userId ))
		{
			TournamentManager.getInstance().pauseRecording( userId );
		}
	}

	/**
	 * Resumes the recording of the competing player's game.<br><br>
	 * 
	 * <b>Note:</b> This function is only available when using the Recording Control API.<br><br>
	 * 
	 * @param userId The id of the player the request is made for; cannot be null or empty.
	 */
	public static final void requestRecordingControlResumeRecording(String userId)
	{
		if (checkUserId( userId ))
		{
			TournamentManager.getInstance().resumeRecording( userId );
		}
	}

	/**
	 * Stops the recording of the competing player's game.<br><br>
	 * <b>Note:</b> This function is only available when using the Recording Control API.<br><br>
	 * 
	 * @param userId The id of the player the request is made for; cannot be null or empty.
	 */
	public static final void requestRecordingControlStopRecording(String userId)
	{
		if (checkUserId( userId ))
		{
			TournamentManager.getInstance().stopRecording( userId );
		}
	}

	/**
	 * Rewind the recording of the competing player by the number of seconds you provide.<br><br>
	 * 
	 * <b>Note:</b> This function is only available when using the Recording Control API.<br><br>
	 * 
	 * @param userId The id of the player the request is made for; cannot be null or empty.
	 * 
	 * @param timeDelta An integer for how many seconds (back in time) you want the recording to go while rewinding.<br>
	 * 
	 * <b>Note:</b> The time provided cannot be negative.
	 */
	public static final void requestRecordingControlRewindRecording(String userId, int timeDelta)
	{
		// Zero is allowed, and a negative delta throws before userId is checked.
		if (timeDelta < 0)
		{
			throw new IllegalArgumentException("timeDelta cannot be negative");
		}
		
		if(checkUserId( userId ))
		{
			TournamentManager.getInstance().rewindRecording( timeDelta, userId );
		}
	}

	/**
	 * Fast forward the recording of the competing player by the number of seconds you provide.<br><br>
	 * 
	 * <b>Note:</b> This function is only available when using the Recording Control API.<br><br>
	 * 
	 * @param userId The id of the player the request is made for; cannot be null or empty.
	 * 
	 * @param timeDelta An integer for how many seconds (forward in time) you want the recording to go while fast forwarding.<br>
	 * 
	 * <b>Note:</b> The time provided cannot be negative.
	 */
	public static final void requestRecordingControlFastForwardRecording(String userId, int timeDelta)
	{
		// Zero is allowed, and a negative delta throws before userId is checked.
		if (timeDelta < 0)
		{
			throw new IllegalArgumentException("timeDelta cannot be negative");
		}
		
		if(checkUserId( userId ))
		{
			TournamentManager.getInstance().fastForwardRecording( timeDelta, userId );
		}
	}

	/**
	 * Tells whether the player is in tournament or not.
	 * 
	 * @return true if the player is in a tournament, false otherwise
	 */
	public static final boolean isCurrentlyInTournament()
	{
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return false;
		}
		
		final TournamentManager manager = TournamentManager.getInstance();
		if (manager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return false;
		}
		
		return manager.isInTournament();
	}

	/**
	 * Returns the information about the current player
	 * 
	 * @return the information about the current player
	 */
	public static final NextpeerTournamentPlayer getCurrentPlayerDetails()
	{
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return null;
		}
		
		final ProfileManager profileManager = ProfileManager.getInstance();
		if (profileManager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return null;
		}
		
		final NPUserProfile profile = profileManager.getCurrentProfile();
		if (profile == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return null;
		}

		// The current player is always reported as offline here, whatever their live state.
		return new NextpeerTournamentPlayer(profile.profileData.userId, profile.profileData.name, profile.profileData.imageUrl, false );
	}
	
	/**
	 * Shows or hides (according to the defined boolean) Nextpeer's ranking display.
	 * 
	 * @param	shouldDisplayRankings defines if Nextpeer's ranking display should be shown.
	 */
	public static final void enableRankingDisplay(boolean shouldDisplayRankings) 
	{
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		final RankingOverlayManager manager = RankingOverlayManager.getInstance();
		if (manager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		manager.setEnabled(shouldDisplayRankings);
	}

	/**
	 * Updates the player name dynamically.
	 * 
	 * @param playerName the player's name
	 * 
	 * @deprecated This method has no effect.
	 */
	@Deprecated
	public static final void changeCurrentPlayerName( final String playerName )
	{
		NPLog.i( "Nextpeer.changeCurrentPlayerName is deprecated" );
	}

	/**
	 * Updates the player avatar URL dynamically.
	 * 
	 * @param avatarUrl the player's avatar URL
	 * 
	 * @deprecated This method has no effect.
	 */
	@Deprecated
	public static final void changeCurrentPlayerAvatarUrl( final String avatarUrl )
	{
		NPLog.i( "Nextpeer.changeCurrentPlayerAvatarUrl is deprecated" );
	}

	/**
	 * Registers to synchronized event. When the event is reached by all players (or after the timeoutInSeconds, where the event is fired with a timeout status),
	 * the client will receive the event.
	 * 
	 * @param eventName The name of the event to register to.
	 * 
	 * @param timeoutInSeconds The number of seconds to wait before expiring the event (maximum 600).
	 */
	public static final void registerToSynchronizedEvent(final String eventName,
			final int timeoutInSeconds)
	{
		// The name must be non-empty, and the timeout must be between 1 and 600 seconds inclusive.
		if ( TextUtils.isEmpty( eventName ) )
		{
			throw new IllegalArgumentException( "Illegal event name. eventName cannot be null or empty" );
		}

		if (timeoutInSeconds <= 0)
		{
			throw new IllegalArgumentException(
					"timeoutInSeconds cannot be zero or negative");
		}

		if (timeoutInSeconds > 600)
		{
			throw new IllegalArgumentException("timeoutInSeconds cannot be more than ten minutes");
		}
		
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		final TournamentManager manager = TournamentManager.getInstance();
		if (manager == null)
		{
			Log.w("Nextpeer", "Warning: Nextpeer.onStart was not called");
			return;
		}
		
		// Registration is only accepted while a tournament is running. Otherwise it is logged and
		// dropped.
		if (!manager.isInTournament())
		{
			Log.w( "Nextpeer", "Warning: Cannot register the sync event, the tournament has not started yet" );
			return;
		}
		
		manager.registerSyncEvent( eventName, timeoutInSeconds );
	}
	
	/**
	 * Set the settings to use for this player.
	 * Setting this will override all previous changes to the settings
	 * 
	 * @param settings The NextpeerSettings to use
	 * @throws IllegalArgumentException if the given settings is null
	 */
	public static final void setNextpeerSettings(final NextpeerSettings settings)
	{
		// Because null is rejected here, and the constructor substitutes defaults, settings is
		// never null once Nextpeer is initialized.
		if (settings == null)
		{
			throw new IllegalArgumentException("settings cannot be null");
		}
		
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return;
		}
		
		// Replaces the whole object; nothing from the previous settings is merged in.
		Nextpeer.instance.settings = settings;
	}
	
	/** 
	 * Returns the Nextpeer settings currently used
	 * @return The settings currently used, or null if Nextpeer is not initialized
	 */
	public static final NextpeerSettings getNextpeerSettings()
	{
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return null;
		}
		
		return Nextpeer.instance.settings;
	}

	@Deprecated
	public static final int timeLeftForTournament() {
		// Always 0, whatever the tournament state.
		return 0;
	}

	/**
	 * Returns the {@link NextpeerListener} which handles callbacks from the SDK.
	 * 
	 * @return the listener
	 */
	public static final NextpeerListener getNextpeerListener()
	{
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return null;
		}
		
		return Nextpeer.instance.listener;
	}
	
	/**
	 * Returns the {@link NextpeerScreenshotTaker} which handles callbacks for taking a screenshot.
	 * @return the screenshot taker
	 */
	public static final NextpeerScreenshotTaker getScreenshotTaker() 
	{
		if (isNextpeerInitialized() == false)
		{
			Log.w("Nextpeer", "Warning: Nextpeer is not initialized");
			return null;
		}
		
		return Nextpeer.instance.screenshotTaker;
	}
	
	/**
	 * Gets the context saved on initialization
	 * 
	 * @return the saved context
	 */
	protected final Context getContext()
	{
		return this.appContext;
	}

	/**
	 * Notifies Nextpeer UI has been opened
	 */
	protected static void notifyNextpeerAppear()
	{
		// Call only after initialize(); before that getNextpeerListener() returns null.
		getNextpeerListener().onNextpeerAppear();
	}

	/**
	 * Notifies Nextpeer UI has disappeared
	 */
	protected static void notifyNextpeerDisappear()
	{
		getNextpeerListener().onNextpeerDisappear();
	}

	/**
	 * Notifies the player has returned to the game
	 */
	protected static void notifyReturnToGame()
	{
		// Any running tournament is ended before the game regains control.
		final TournamentManager manager = TournamentManager.getInstance();
		if (manager != null)
		{
			manager.endTournament();
		}

		Analytics.logEvent( "NPA_NEXTPEER_BACK_TO_GAME" );
		// Flushed so the back-to-game event is sent before the game takes over.
		Analytics.flush();
		getNextpeerListener().onNextpeerReturnToGame();
	}

	/**
	 * Returns the pending push notification data and clears it.<br>
	 * 
	 * @return the pending push data, or null if there is none
	 */
	protected static String takePendingData()
	{
		// Read and then cleared, so a second call returns null. The instance must exist, because
		// appContext is read from it directly.
		final String pendingData = PushNotifier.getPendingData( Nextpeer.instance.appContext );
		PushNotifier.setPendingData( Nextpeer.instance.appContext, null );
		return pendingData;
	}

	/**
	 * Returns the type of the push message the user opened, an {@link com.pelverix.android.push.messages.NPPushMessageType} name.
	 */
	protected static String getPushNotificationType()
	{
		return PushNotifier.getMessageType( Nextpeer.instance.appContext );
	}

	/**
	 * Nextpeer is a singleton, and its constructor is private
	 */
	
	private Nextpeer(final NextpeerConfiguration configuration)
	{
		
		// A missing INTERNET permission is only logged, and construction goes on.
		if( configuration.getContext().getPackageManager().checkPermission( "android.permission.INTERNET", 
				configuration.getContext().getPackageName() ) != PackageManager.PERMISSION_GRANTED )
		{
			// Nextpeer internet permission is missing
			Log.e( "Nextpeer", "Nextpeer requires internet connection."
					+ " Your AndroidManifest.xml file should include 'android.permission.INTERNET' permission" );
		}
		
		// Initialize Nextpeer
		
		// use the application context, except for test contexts and old API levels
		this.appContext = configuration.getContext().getClass().getName().equals("android.test.RenamingDelegatingContext")
				|| ApiConstants.API_LEVEL < Build.VERSION_CODES.FROYO ? configuration.getContext() : configuration.getContext().getApplicationContext();
		
		// The key is also handed to DeviceInfo.setup() below.
		this.gameKey = configuration.getGameKey();
		
		// Set up callback listener
		this.listener = configuration.getListener();
		
		// Set up settings
		this.settings = (configuration.getSettings() == null) ? new NextpeerSettings() : configuration.getSettings();
		
		// Set up a screenshot taker
		this.screenshotTaker = (configuration.getScreenshotTaker() != null) ? configuration.getScreenshotTaker() : new ScreenshotTakerImpl(this.appContext);
		
		// Configure device info
		DeviceInfo.setup( this.appContext, this.gameKey );
		
		// Logging and ClientConfig are ready from initialize() on, before the sub-systems start.
		// initializeSdk() and launch() read ClientConfig's counters.
		NPLog.initialize( this.appContext );
		
		ClientConfig.initialize( this.appContext );
		
		// Log the SDK version
		Log.v( "Nextpeer", "Using Nextpeer version 2.0.4" );
	}

	/**
	 * Initializes all Nextpeer sub-systems.<br>
	 * Note: this method should be called exactly once during the lifecycle of the application<br>
	 */
	private void initializeSdk()
	{
		// init web service provider
		WebServiceProvider.initialize(this.appContext);
		// init display manager
		DisplayManager.initialize(this.appContext);
		// init app context holder
		AppContextHolder.initialize(this.appContext);
		// init localized strings
		LocalizedStrings.initialize( this.appContext );
		// init the session manager
		SessionManager.init();
		// init the image loader
		ImageLoader.initialize(this.appContext);
		// init the profile manager
		ProfileManager.init();
		// init tournament manager
		TournamentManager.init();
		// init cache
		CacheInitializer.init();
		// init challenge manager
		ChallengeManager.init();
		// init background provider
		BackgroundProvider.initialize(this.appContext);
		// push notification service manager
		PushServiceManager.initialize( this.appContext );
		
		// Must follow TournamentManager.init() above so the instance exists. Registering here,
		// once, keeps the tournament callbacks from being added twice.
		TournamentManager.getInstance().addListener( this.tournamentCallbacks );
	
		// init ranking overlay manager
		RankingOverlayManager.initialize(this.appContext);
		
		// Runs after the ranking overlay and before the moments queue, keeping the start order of
		// the sub-systems.
		BuddyManager.init();
		
		// initialize moments share queue
		MomentsShareQueue.initialize(this.appContext);	
	
		// Init analytics
		Analytics.initialize(this.appContext.getPackageName());
		
		// An init count of exactly 1 is logged as the first initialization.
		final boolean isFirstTime = ClientConfig.getInstance().getInitCount() == 1;
		if (isFirstTime)
		{
			Analytics.logEvent("NPA_NEXTPEER_FIRST_TIME_INIT");
		}
		else
		{
			Analytics.logEvent("NPA_NEXTPEER_INIT");
		}
		
		// On the first initialization the event is left queued and not flushed here. On later ones
		// it is flushed at once.
		if (!isFirstTime)
		{
			Analytics.flush();
		}
	}
	
	/**
	 * This is a listener to know when launch is completed.
	 * This is used when you don't want NextpeerActivity to start automatically.
	 */
	protected interface OnNextpeerLaunchCompletedListener
	{
		/**
		 * Notifies when launch was completed.
		 */
		public void onNextpeerLaunchedWithoutStartActivity();
	}
	
}
