/*
 * Row model for a buddy in another user's buddies list. It turns a relation status and a self flag
 * into the action button's text, colour and enabled state. Any status other than UNAVAILABLE
 * counts as available and labels the button "play". UNAVAILABLE labels it "add".
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.buddies.Buddy;
import com.pelverix.android.buddies.BuddyManager;
import com.pelverix.android.localization.LocalizedStrings;

final class PlayableBuddyItem extends BuddyItem
{
	
	private final boolean isAvailable;
	
	private final boolean isSelf;
	
	public PlayableBuddyItem(final Buddy buddy, final BuddyManager.RelationStatus status, final boolean isSelf, final BuddyActionListener listener)
	{
		super(buddy, listener);
		// Only UNAVAILABLE maps to false. Every other status, including those not shown here,
		// counts as available.
		isAvailable = (status != BuddyManager.RelationStatus.UNAVAILABLE);
		this.isSelf = isSelf;
	}
	
	@Override
	protected final boolean isActionEnabled()
	{
		// The signed-in user's own row has its button disabled. That row was built with
		// UNAVAILABLE, so it shows the "add" text in grey.
		if (isSelf)
		{
			return false;
		}
		return true;
	}
	
	@Override
	protected final boolean isFlagVisible()
	{
		return true;
	}
	
	@Override
	protected final String getActionText(final Resources resources)
	{
		if (isAvailable)
		{
			return LocalizedStrings.getInstance().localize(resources.getString(R.string.np__string_service_player_buddies_button_play_key));
		}
		else
		{
			return LocalizedStrings.getInstance().localize(resources.getString(R.string.np__string_service_player_buddies_button_add_key));
		}
	}
	
	@Override
	protected final int getActionColor(final Resources resources)
	{
		// Self is checked first, so the grey colour wins over the available and unavailable
		// colours.
		if (isSelf)
		{
			return resources.getColor(R.color.np__grey);
		}
		
		if (isAvailable)
		{
			return resources.getColor(R.color.np__palette_red);
		}
		else
		{
			return resources.getColor(R.color.np__palette_green);
		}
	}
	
}
