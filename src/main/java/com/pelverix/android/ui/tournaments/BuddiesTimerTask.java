package com.pelverix.android.ui.tournaments;

import bolts.Task;
import com.pelverix.android.R;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.ui.elements.ToastPresenter;

import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 *	Timer task responsible to display a toast on not finding any buddies on the room.
 */
final class BuddiesTimerTask extends TimerTask {
	
	final TournamentLoadingFragment fragment;
	
	BuddiesTimerTask(final TournamentLoadingFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * One-shot check 5000 ms after a hybrid buddies load starts. The grid is read on the Timer
	 * thread. A null grid means no onEnterRoom yet and gives no toast; only an empty grid shows
	 * one.
	 */
	@Override
	public void run() {

		// Cancel the timer
		fragment.cancelBuddiesTimer();

		// By default we wouldn't like to show a toast
		boolean shouldShowToast = false;

		// Check the opponents grid and see if we have any opponents
		if (fragment.opponentsGrid != null && fragment.opponentsGrid.getChildCount() == 0) {
			shouldShowToast = true;
		}

		// Check if we should notify the user about no buddies arriving
		if (shouldShowToast) {
			// The toast is shown through Task.call with Task.UI_THREAD_EXECUTOR, just as IndicatorTimerTask handles its
			// view work.
			Task.call(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					ToastPresenter.show(fragment.getActivity(), ToastPresenter.ToastType.Challenges, LocalizedStrings.getInstance().localize(fragment.getResources().getString(R.string.np__string_service_loading_no_buddy_arrived_notification_key)));

					return null;
				}
			}, Task.UI_THREAD_EXECUTOR);
		}
	}
}
