package com.pelverix.android.ui.tournaments;

import bolts.Task;

import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * Provides the indicator timer functionality.
 */
final class IndicatorTimerTask extends TimerTask {
	
	// Used to access the packaged level variables and helper methods in the loading fragment.
	final TournamentLoadingFragment fragment;
	
	/**
	 * Constructs a new indicator timer task.
	 * @param fragment The loading fragment.
	 */
	IndicatorTimerTask(final TournamentLoadingFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * run() executes on the java.util.Timer thread. The fragment work is wrapped in a Callable and
	 * passed to Task.call with Task.UI_THREAD_EXECUTOR instead of running here.
	 */
	@Override
	public void run() {
		Task.call(new Callable<Void>() {

			@Override
			public Void call() throws Exception {

				// Cancel the timer
				fragment.cancelIndicatorTimer();

				// Hide the current view
				fragment.hideConnectingIndicator();
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
}
