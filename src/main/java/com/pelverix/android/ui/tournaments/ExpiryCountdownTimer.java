package com.pelverix.android.ui.tournaments;

import android.os.CountDownTimer;
import android.view.View;

import java.util.concurrent.TimeUnit;

/**
 * Ticks once a second, storing the whole seconds left in the fragment's countdown and hiding its
 * text when none remain; the fragment then waits for the game to start.
 */
final class ExpiryCountdownTimer extends CountDownTimer {

	final ExpiryTimerOwner owner;
	
	/**
	 * currentTime is the total countdown length in milliseconds.
	 */
	ExpiryCountdownTimer(final ExpiryTimerOwner owner, long currentTime) {
		super(currentTime, 1000);
		
		this.owner = owner;
	}
	
	@Override
	public final void onTick(long millisUntilFinished) {
		// toSeconds truncates, so 1500 ms gives 1 and anything under 1000 ms gives 0.
		owner.fragment.countDownSeconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
		if (owner.fragment.countDownSeconds <= 0) {
			owner.fragment.countDownTextView.setVisibility(View.GONE);
		} else {
			owner.fragment.updateCountDownText();
		}
	}

	/**
	 * Expiry is handled in onTick when the seconds left reach zero. The last tick may still read
	 * one second (no tick comes below the interval on some versions), so the finish runs that
	 * zero tick.
	 */
	@Override
	public final void onFinish() {
		onTick(0);
	}

}
