/*
 * Hosts the Nextpeer dashboard in a full-screen fragment activity. The static starters each mark
 * their intent with one extra, and onCreate checks which extra is present to do one of three
 * things: pick a starting tab, show a disconnect dialog, or wait for a push launch before building
 * the screen. initScreen places the MainFragment, signals that the dashboard appeared and applies
 * full screen. The activity is registered on the event bus only between onResume and onPause, so
 * SignOutEvent is handled only while it is resumed. Back press and sign-out both go through
 * DisplayManager.requestClose, whose listener finishes the activity.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelverix.android.events.ExitActions;
import com.pelverix.android.events.SignOutEvent;
import com.pelverix.android.lifecycle.LeaveNotifier;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.messages.NPPushMessageType;
import com.pelverix.android.tournament.TournamentManager;
import com.pelverix.android.ui.DisplayManager;
import com.pelverix.android.ui.dialog.AlertDialogBuilder;
import com.pelverix.android.ui.dialog.BackgroundProvider;
import com.pelverix.android.ui.dialog.DialogUtils;
import com.pelverix.android.ui.main.MainFragment;
import com.pelverix.android.ui.tournaments.ChallengesFragment;

/**
 * Activity hosting the Nextpeer dashboard UI.
 */
@SuppressLint("Registered")
public class NextpeerActivity extends FragmentActivity
{
	/**
	 * Start tab handed to the fragment by initScreen; onCreate overwrites it for result or push
	 * launches, so GAMESTREAM is used only when neither applies.
	 */
	private MainFragment.StartTab initialScreen = MainFragment.StartTab.GAMESTREAM;
	/**
	 * Stays null unless this is a results launch; it is passed to the fragment together with the
	 * start tab.
	 */
	private Bundle screenArgs;

	/**
	 * Null until initScreen runs or a fragment is restored; while it is null, onBackPressed does
	 * nothing.
	 */
	private MainFragment mainFragment;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// We must set the theme before calling the super.onCreate
		setTheme(R.style.NP__Theme);

		super.onCreate(savedInstanceState);

		// Set the content
		{
			setContentView(R.layout.np__activity_main);
		}

		// Set the background view (if any)
		{
			// The layout may lack this view, so the background step is skipped when it is not
			// found.
			final ImageView appBackgroundView = (ImageView) findViewById(R.id.np__app_background_view);
			if (appBackgroundView != null)
			{
				final BackgroundProvider backgroundProvider = BackgroundProvider.getInstance();
				Drawable backgroundDrawable = null;
				if (backgroundProvider != null)
				{
					backgroundDrawable = backgroundProvider.getBackgroundDrawable();
				}

				if (backgroundDrawable != null)
				{
					// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
					// deprecated setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					{
						appBackgroundView.setBackgroundDrawable(backgroundDrawable);
					}
					else
					{
						appBackgroundView.setBackground(backgroundDrawable);
					}
				}
			}
		}

		// Create the screens
		{
			// The screen is chosen only on a fresh launch; after recreation the fragment manager
			// has already restored the container's fragment, which is looked up instead.
			if (savedInstanceState == null)
			{
				// This branch sets arguments and the tab but does not return, so the disconnect
				// and push checks still run. If the disconnect extra is also present, its dialog
				// wins and no screen is built.
				if (shouldShowResult())
				{
					this.screenArgs = ChallengesFragment.createArgs(ChallengesFragment.ScreenType.Results, TournamentManager.getInstance().getCurrentTournament(), new Bundle());
					initialScreen = MainFragment.StartTab.RESULTS;
				}

				// The dialog's OK button dismisses it and finishes the activity. If resources or
				// localized strings are null, no dialog appears, yet the return below still skips
				// building the screen.
				if (shouldShowDisconnectNotice())
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						final LocalizedStrings localizedStrings = LocalizedStrings.getInstance();
						if (localizedStrings != null)
						{
							final NextpeerActivity activity = this;
							final AlertDialogBuilder builder = new AlertDialogBuilder(activity);

							builder.setMessage(localizedStrings.localize(resources.getString(R.string.np__string_service_launch_no_network_error_key)));
							builder.setPositiveButton(localizedStrings.localize(resources.getString(R.string.np__string_service_general_button_ok_key)),
									new View.OnClickListener()
									{

										@Override
										public void onClick(View v)
										{
											if (builder != null)
											{
												builder.dismiss();
											}
											activity.finish();
										}
									});
							builder.show();
						}
					}
					// Returning here skips initScreen, so notifyNextpeerAppear is not signalled for
					// this launch.
					return;

				}
				else if (shouldShowPushMessage())
				{
					final String type = Nextpeer.getPushNotificationType();
					final NextpeerActivity activity = this;

					// valueOf needs the exact constant name, so a type of "CHALLENGE_OVER" maps to
					// CHALLENGES. An unknown name throws IllegalArgumentException and a null type
					// throws NullPointerException.
					switch (NPPushMessageType.valueOf(type))
					{
					case BUDDY_REQUEST:
						activity.initialScreen = MainFragment.StartTab.BUDDIES;
						break;
					case BUDDY_REQUEST_APPROVED:
						activity.initialScreen = MainFragment.StartTab.BUDDIES;
						break;
					case CHALLENGE_INVITE:
						activity.initialScreen = MainFragment.StartTab.CHALLENGES;
						break;
					case CHALLENGE_OVER:
						activity.initialScreen = MainFragment.StartTab.CHALLENGES;
						break;
					default:
						activity.initialScreen = MainFragment.StartTab.GAMESTREAM;
						break;
					}

					// The screen is built only through this callback, and the return below stops
					// initScreen from also running immediately.
					Nextpeer.launchWithListener(false, new Nextpeer.OnNextpeerLaunchCompletedListener()
					{
						@Override
						public void onNextpeerLaunchedWithoutStartActivity()
						{
							activity.initScreen();
						}
					});
					return;
				}

				initScreen();
			}
			else
			{
				// The main fragment the manager restored into the container; none (null) when the
				// disconnect notice showed or the push launch had not built the screen yet.
				mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.np__app_container);
			}
		}
	}

	public void initScreen()
	{
		// Create a new main fragment
		{
			mainFragment = new MainFragment();
			// commit is asynchronous, so the fragment is not yet attached when setStartTab is
			// called on the instance.
			getSupportFragmentManager().beginTransaction().replace(R.id.np__app_container, mainFragment).commit();
			mainFragment.setStartTab(initialScreen, screenArgs);
		}

		// Signal that we've launched
		{
			// This is reached only from initScreen, so the disconnect launch never signals the
			// appear event.
			Nextpeer.notifyNextpeerAppear();
		}

		applyFullscreen();
	}

	@Override
	public void onBackPressed()
	{
		// When popTabBackStack returns true, a tab stepped back and the activity stays open.
		// Otherwise a close is requested, and if it is allowed, onShouldDismiss(true) notifies
		// return-to-game and disappear before finishing.
		if (mainFragment != null && !MainFragment.popTabBackStack())
		{
			final DisplayManager displayManager = DisplayManager.getInstance();
			if (displayManager != null)
			{
				displayManager.requestClose(ExitActions.ExitReason.BackPress, new DisplayManager.CloseListener()
				{

					@Override
					public void allowToCloseApplication()
					{
						// Destroy the activity
						onShouldDismiss(true);
					}
				});
			}
			// Runs whether or not the close request is granted.
			LeaveNotifier.notifyLeave();
		}
	}

	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		final DisplayManager displayManager = DisplayManager.getInstance();

		if (displayManager != null)
		{
			// resetState is static and runs only when an instance exists.
			DisplayManager.resetState();
		}
		LeaveNotifier.notifyLeave();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is forwarded; the manager calls its pending listener only when the request
		// code matches the one it stored.
		NextpeerExternalActivitiesManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Full screen is applied again on every focus change, whether focus is gained or lost.
		applyFullscreen();

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause()
	{
		// Pairs with the register call in onResume, so events reach onEvent only while the
		// activity is resumed.
		de.greenrobot.event.EventBus.getDefault().unregister(this);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		de.greenrobot.event.EventBus.getDefault().register(this);
		// An AppForegroundEvent is posted on each resume, not only the first.
		de.greenrobot.event.EventBus.getDefault().post(new com.pelverix.android.events.AppForegroundEvent());

		super.onResume();
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	private void applyFullscreen()
	{
		final Window window = getWindow();
		if (window == null)
		{
			return;
		}

		// FLAG_FULLSCREEN hides the status bar on every version; from API 19 (KITKAT) the sticky
		// immersive flags also hide the navigation bar.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			final View decorView = window.getDecorView();

			if (decorView != null)
			{
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}
	}

	/**
	 * Launches the nextpeer activity.
	 * 
	 * @param context
	 *            {@link Context} from which to launch the activity
	 */
	public static void startNextpeerUI(Context context)
	{
		final Intent intent = new Intent(context, NextpeerActivity.class);
		// NEW_TASK is needed because the activity is started from the application context rather
		// than from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.getApplicationContext().startActivity(intent);

		// The launch is reported right after the start request, whether or not the activity opens;
		// a failure is only logged.
		WebServiceProvider.getInstance().logLaunch(new ResponseCallback()
		{

			@Override
			public void onSuccess(ApiResponse response)
			{
				NPLog.d("Successfully reported Nextpeer dashboard launch");
			}

			@Override
			public void onFailure(Throwable error, String content, Integer errorCode)
			{
				NPLog.e("Failed to report Nextpeer dashboard launch - " + error.getMessage());
			}
		});
	}

	/**
	 * Starts the nextpeer activity with an indication that the network connectivity is lost.
	 * 
	 * @param context
	 *            {@link Context} from which to launch the activity
	 */
	static void startWithDisconnectNotice(Context context)
	{
		final Intent intent = new Intent(context, NextpeerActivity.class);
		// With SINGLE_TOP, an instance already on top is reused without running onCreate, so the
		// extra is not read in that case.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(EXTRA_BOOL_SHOW_DISCONNECT, Boolean.TRUE);
		context.getApplicationContext().startActivity(intent);
	}

	/**
	 * Starts the nextpeer activity with an indication that the user should see the result screen.
	 * 
	 * @param context
	 *            {@link Context} from which to launch the activity
	 */
	static void startWithResults(Context context)
	{
		final Intent intent = new Intent(context, NextpeerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(EXTRA_BOOL_SHOW_RESULTS, Boolean.TRUE);
		context.getApplicationContext().startActivity(intent);
	}

	/**
	 * Starts the nextpeer activity with an indication that there is a new push message.
	 * 
	 * @param context
	 *            {@link Context} from which to launch the activity
	 */
	static void startWithPushMessage(Context context)
	{
		final Intent intent = new Intent(context, NextpeerActivity.class);
		// CLEAR_TOP closes activities above an existing instance. Unlike the other starters, this
		// one starts from the passed context, not the application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_BOOL_SHOW_PUSH_MSG, Boolean.TRUE);
		context.startActivity(intent);
	}

	// PRIVATE

	private boolean shouldShowResult()
	{
		final Bundle bundle = getIntent().getExtras();
		// Only the key's presence counts; an extra put with Boolean.FALSE still returns true.
		return bundle != null && bundle.containsKey(EXTRA_BOOL_SHOW_RESULTS);
	}

	private boolean shouldShowDisconnectNotice()
	{
		final Bundle bundle = getIntent().getExtras();
		return bundle != null && bundle.containsKey(EXTRA_BOOL_SHOW_DISCONNECT);
	}

	private boolean shouldShowPushMessage()
	{
		final Bundle bundle = getIntent().getExtras();
		return bundle != null && bundle.containsKey(EXTRA_BOOL_SHOW_PUSH_MSG);
	}

	/**
	 * Only an allowed close also notifies return-to-game; disappear is always notified before
	 * finishing.
	 */
	public void onShouldDismiss(boolean allowToClose)
	{
		if (allowToClose)
		{
			Nextpeer.notifyReturnToGame();
		}
		Nextpeer.notifyNextpeerDisappear();
		finish();
	}

	public void onEvent(SignOutEvent e)
	{
		// On OK, a close is requested with reason SignOut, and finish runs if it is allowed,
		// without the appear or disappear notifications that onShouldDismiss sends.
		DialogUtils.showAlertForResources(this, 0, R.string.np__string_service_general_signed_out_text_key, 0, 0, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final DisplayManager displayManager = DisplayManager.getInstance();
				displayManager.requestClose(ExitActions.ExitReason.SignOut, new DisplayManager.CloseListener()
				{
					@Override
					public void allowToCloseApplication()
					{
						finish();
					}
				});
			}
		}, null);
	}

	/**
	 * Intent extra keys shared by the static starters and the shouldShow checks; only their
	 * presence is tested.
	 */
	private static final String EXTRA_BOOL_SHOW_RESULTS = "EXTRA_BOOL_SHOW_RESULTS";
	private static final String EXTRA_BOOL_SHOW_DISCONNECT = "EXTRA_BOOL_SHOW_DISCONNECT";
	private static final String EXTRA_BOOL_SHOW_PUSH_MSG = "EXTRA_BOOL_SHOW_PUSH_MSG";
}
