/*
 * Reuses the BuddyViewHolder kept in a row's tag and creates and stores one only on that row's
 * first bind, so recycled rows skip building a new holder.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;
import android.view.View;

/**
 * Binds buddy records to rows, keeping each row's BuddyViewHolder in the row's tag.
 */
final class BuddyViewBinder
{
	private BuddyViewBinder()
	{
	}

	static View bindView(final View row, final BuddyRecord record, final Resources resources)
	{
		BuddyViewHolder holder = (BuddyViewHolder) row.getTag();
		if (null == holder)
		{
			holder = new BuddyViewHolder(row);
			row.setTag(holder);
		}
		holder.bind(record, resources);
		return row;
	}
}
