package com.pelverix.android.ui.buddies;

import com.pelverix.android.buddies.UserSearchResult;

/**
 * Row for a user found by a search. It has no action button; a tap opens the profile.
 */
final class SearchResultBuddy extends BuddyRecord
{
	SearchResultBuddy(final UserSearchResult user)
	{
		super(user.getId(), user.getName(), user.getImageUrl(), user.getLocation(), null);
	}
}
