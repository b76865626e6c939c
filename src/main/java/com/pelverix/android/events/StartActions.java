package com.pelverix.android.events;

/**
 * Posted when the dashboard asks to start.
 */
public final class StartActions
{
	public interface Listener
	{
		void onComplete();
	}

	public StartActions(Listener callback)
	{
	}
}
