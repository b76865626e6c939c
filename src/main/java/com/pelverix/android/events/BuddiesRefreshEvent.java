package com.pelverix.android.events;

/**
 * Asks the buddy manager to refetch the buddies.
 */
public final class BuddiesRefreshEvent
{
}
