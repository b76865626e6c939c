package com.pelverix.android.events;

/**
 * Posted when the current user's profile changed.
 */
public final class ProfileChangedEvent
{
}
