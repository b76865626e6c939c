/*
 * Carries why the dashboard is closing, either a back press or a sign-out, together with the
 * listener that subscribers complete. Both are fixed at construction.
 */
package com.pelverix.android.events;

/**
 * Posted when the dashboard asks to close. Each subscriber calls the carried listener's
 * onComplete() once it has cleaned up; the close goes ahead when all have.
 */
public final class ExitActions
{
	public enum ExitReason
	{
		BackPress,
		SignOut
	}

	public interface ExitListener
	{
		void onComplete();
	}

	private final ExitReason reason;
	private final ExitListener callback;

	public ExitActions(ExitReason reason, ExitListener callback)
	{
		this.reason = reason;
		this.callback = callback;
	}

	public ExitReason getReason()
	{
		return reason;
	}

	public ExitListener getCallback()
	{
		return callback;
	}
}
