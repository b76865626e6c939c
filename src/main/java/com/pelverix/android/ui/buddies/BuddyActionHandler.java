/*
 * Turns a tap on a buddy's action button into a single-id status lookup, and hands the result to
 * BuddyStatusHandler, which chooses between adding and challenging.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.buddies.BuddyManager;

import java.util.ArrayList;
import java.util.List;

final class BuddyActionHandler implements BuddyActionListener
{
	final UserBuddiesDialog owner;
	BuddyActionHandler(final UserBuddiesDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onBuddyAction(final String userId)
	{
		final List<String> ids = new ArrayList<String>();
		ids.add(userId);
		BuddyManager.getInstance().getRelationStatuses(ids, new BuddyStatusHandler(this, userId));
	}

}
