package com.pelverix.android.events;

/**
 * Asks a tournament loading screen to cancel and close.
 */
public final class CancelLoadingEvent
{
}
