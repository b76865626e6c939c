package com.pelverix.android.events;

/**
 * Posted when the buddy manager holds new buddy data.
 */
public final class BuddyDataChangedEvent
{
}
