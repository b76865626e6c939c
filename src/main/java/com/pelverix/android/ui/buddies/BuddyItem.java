/*
 * Copies the buddy's id, name, image and location; a non-null listener shows the action button.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.buddies.Buddy;

/**
 * Row for a buddy of another user, with an action button.
 */
class BuddyItem extends BuddyRecord
{
	public BuddyItem(final Buddy buddy, final BuddyActionListener listener)
	{
		super(buddy.getId(), buddy.getName(), buddy.getImageUrl(), buddy.getLocation(), listener);
	}
}
