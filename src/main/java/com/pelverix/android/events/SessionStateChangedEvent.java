package com.pelverix.android.events;

/**
 * Posted when the session became active or inactive.
 */
public final class SessionStateChangedEvent
{
}
