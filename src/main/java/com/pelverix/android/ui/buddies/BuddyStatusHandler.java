/*
 * Decides what a buddy action button does from the relation status of one user. UNAVAILABLE, which
 * is also used when the status is missing, sends a buddy request. Any other status opens a
 * challenge. Users who are not logged in first see a sign-up dialog, and the chosen action runs
 * once it reports done.
 */
package com.pelverix.android.ui.buddies;

import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.auth.SignUpDialogs;

import java.util.Map;

final class BuddyStatusHandler implements BuddyManager.StatusMapCallback
{
	/**
	 * The owning handler's dialog, reached as owner.owner, is the one that receives the add or
	 * challenge.
	 */
	final BuddyActionHandler owner;

	private final String userId;

	BuddyStatusHandler(final BuddyActionHandler owner, final String userId)
	{
		this.owner = owner;
		this.userId = userId;
	}

	@Override
	public final void onStatuses(final Map<String, BuddyManager.RelationStatus> statuses)
	{
		BuddyManager.RelationStatus status = BuddyManager.RelationStatus.UNAVAILABLE;
		// A null map or an absent id keeps the UNAVAILABLE default, which leads to the add-buddy
		// path.
		if ((null != statuses) && statuses.containsKey(userId))
		{
			status = statuses.get(userId);
		}

		if (status == BuddyManager.RelationStatus.UNAVAILABLE)
		{
			Analytics.logEvent("NPA_PLAYER_BUDDIES_ADD_BUDDY_PRESSED");
			if (SessionManager.isLoggedIn())
			{
				UserBuddiesDialog.addBuddy(owner.owner, userId);
			}
			else
			{
				SignUpDialogs.showSignUp(SignUpDialogs.DialogType.ADD_BUDDY, owner.owner.getChildFragmentManager(), new SignUpDialogs.SignUpListener()
				{

					@Override
					public final void onDone()
					{
						UserBuddiesDialog.addBuddy(owner.owner, userId);
					}
				});
			}
		}
		else
		{
			Analytics.logEvent("NPA_PLAYER_BUDDIES_PLAY_WITH_BUDDY_PRESSED");
			if (SessionManager.isLoggedIn())
			{
				UserBuddiesDialog.challengeBuddy(owner.owner, userId);
			}
			else
			{
				SignUpDialogs.showSignUp(SignUpDialogs.DialogType.CHALLENGE_BUDDY, owner.owner.getChildFragmentManager(), new SignUpDialogs.SignUpListener()
				{

					@Override
					public final void onDone()
					{
						UserBuddiesDialog.challengeBuddy(owner.owner, userId);
					}
				});
			}
		}
	}
}
