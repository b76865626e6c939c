/*
 * Holds only the listener, which is set once in the constructor; the event carries no other data.
 */
package com.pelverix.android.events;

/**
 * Posted when the dashboard asks to start. Each subscriber calls the carried listener's
 * onComplete() once it is ready; the start goes ahead when all have.
 */
public final class StartActions
{
	public interface Listener
	{
		void onComplete();
	}

	private final Listener callback;

	public StartActions(Listener callback)
	{
		this.callback = callback;
	}

	public Listener getCallback()
	{
		return callback;
	}
}
