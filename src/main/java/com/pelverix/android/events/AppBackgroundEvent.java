/*
 * The callback is set once at construction and is the event's only data. getCallback hands it to
 * each subscriber so it can report when it is done.
 */
package com.pelverix.android.events;

/**
 * Posted when the user leaves the Nextpeer dashboard. Each subscriber calls the carried
 * callback's onComplete() once it has let go of what it holds for the foreground.
 */
public final class AppBackgroundEvent
{
	public interface Callback
	{
		void onComplete();
	}

	private final Callback callback;

	public AppBackgroundEvent(Callback callback)
	{
		this.callback = callback;
	}

	public Callback getCallback()
	{
		return callback;
	}
}
