package com.pelverix.android.ui.tournaments;

import android.view.animation.Animation;

/**
 *	Starts the count down timer of the {@link TournamentLoadingFragment} as soon as the progress wheel fade out ends.
 */
final class ExpiryTimerOwner implements Animation.AnimationListener {
	
	final TournamentLoadingFragment fragment;
	
	private final int millis;

	ExpiryTimerOwner(final TournamentLoadingFragment fragment2, final int millis) {
		fragment = fragment2;
		this.millis = millis;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Runs after the 300 ms wheel fade. The timer is stored in the fragment so resetCountDown can
	 * cancel it, and it runs for the full millis given at lock time.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {		

		// Stop the progress wheel
		fragment.progressWheel.stopSpinning();

		// Start the timer until expiration
		fragment.countDownTimer = new ExpiryCountdownTimer(this, millis).start();
	}	
}
