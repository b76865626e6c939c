/*
 * A buddy-list row for an incoming request: it takes its id, name, picture and location from the
 * Buddy and supplies the approve label and a light blue background. After setNewlyApproved the
 * action counts as hidden, whatever the base class decides.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddies.Buddy;
import com.pelverix.android.localization.LocalizedStrings;

/**
 * Row for an incoming buddy request, with an approve button. Once approved, the button hides and
 * the row shows the approved label until the list is built again.
 */
final class RequestRecord extends BuddyRecord
{
	/**
	 * Only ever set, never cleared, so a fresh record starts unapproved.
	 */
	private boolean newlyApproved = false;

	RequestRecord(final Buddy user, final BuddyActionListener listener)
	{
		super(user.getId(), user.getName(), user.getImageUrl(), user.getLocation(), listener);
	}

	boolean isNewlyApproved()
	{
		return newlyApproved;
	}

	void setNewlyApproved()
	{
		newlyApproved = true;
	}

	@Override
	int getBackgroundResource()
	{
		return R.color.np__palette_light_blue;
	}

	@Override
	boolean isActionHidden()
	{
		return newlyApproved || super.isActionHidden();
	}

	@Override
	protected String getActionText(final Resources resources)
	{
		return LocalizedStrings.getInstance().localize(resources.getString(R.string.np__string_service_buddies_button_approve_key));
	}
}
