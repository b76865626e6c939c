package com.pelverix.android.events;

/**
 * Posted when the Nextpeer dashboard comes to the foreground.
 */
public final class AppForegroundEvent
{
}
