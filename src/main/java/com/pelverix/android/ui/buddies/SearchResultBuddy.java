/*
 * A buddy-list row built from a found Buddy, which passes a null action listener to the base row.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.buddies.Buddy;

/**
 * Row for a user found by a search. It has no action button; a tap opens the profile.
 */
final class SearchResultBuddy extends BuddyRecord
{
	SearchResultBuddy(final Buddy user)
	{
		super(user.getId(), user.getName(), user.getImageUrl(), user.getLocation(), null);
	}
}
