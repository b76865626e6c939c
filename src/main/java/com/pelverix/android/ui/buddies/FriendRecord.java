/*
 * Never shows an action button, since it passes a null listener; the timestamp is only an ordering
 * key that the caller chooses.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.buddies.Buddy;

/**
 * Row for one of the user's own buddies. A larger timestamp sorts first in BuddyListAdapter.
 */
final class FriendRecord extends BuddyRecord
{
	private final long timestamp;

	FriendRecord(final Buddy buddy, final long timestamp)
	{
		super(buddy.getId(), buddy.getName(), buddy.getImageUrl(), buddy.getLocation(), null);
		this.timestamp = timestamp;
	}

	long getTimestamp()
	{
		return timestamp;
	}
}
