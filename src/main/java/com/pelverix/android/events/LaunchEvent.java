package com.pelverix.android.events;

/**
 * Posted when the game launches the dashboard.
 */
public final class LaunchEvent
{
}
