package com.pelverix.android.ui.tournaments;

import android.os.CountDownTimer;
import android.view.View;

import java.util.concurrent.TimeUnit;

/**
 * Ticks once a second, storing the whole seconds left in the owner's state and hiding its label
 * when none remain.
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
		owner.state.secondsLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
		if (owner.state.secondsLeft <= 0) {
			owner.state.label.setVisibility(View.GONE);
			owner.state.onExpired();
		} else {
			owner.state.updateLabel();
		}
	}

	/**
	 * Expiry is handled in onTick when the seconds left reach zero; nothing happens here.
	 */
	@Override
	public final void onFinish() {
		
	}

}
