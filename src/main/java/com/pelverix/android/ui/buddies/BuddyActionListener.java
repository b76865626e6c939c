/*
 * BuddiesFragment implements this to approve the tapped request's user.
 */
package com.pelverix.android.ui.buddies;

/**
 * Receives a tap on a buddy row's action button.
 */
interface BuddyActionListener
{
	void onBuddyAction(String userId);
}
