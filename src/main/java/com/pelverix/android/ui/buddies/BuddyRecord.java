/*
 * Immutable row data plus hooks that subclasses override to style the row: background, action
 * text, action color, enabled state and flag visibility. The defaults give a white background, an
 * enabled green action with empty text, and a flag only when the country code is non-empty.
 */
package com.pelverix.android.ui.buddies;

import android.content.res.Resources;
import android.text.TextUtils;

import com.pelverix.android.R;

/**
 * One row of a buddy list. The action button shows only for rows that have an action listener.
 */
abstract class BuddyRecord
{
	private final String userId;

	private final String name;

	private final String imageUrl;

	/**
	 * Filled from the buddy's location by the subclasses here, and it alone decides whether the
	 * flag shows.
	 */
	private final String countryCode;

	private final BuddyActionListener actionListener;

	BuddyRecord(final String userId, final String name, final String imageUrl, final String countryCode, final BuddyActionListener actionListener)
	{
		this.userId = userId;
		this.name = name;
		this.imageUrl = imageUrl;
		this.countryCode = countryCode;
		this.actionListener = actionListener;
	}

	String getUserId()
	{
		return userId;
	}

	String getName()
	{
		return name;
	}

	String getImageUrl()
	{
		return imageUrl;
	}

	String getCountryCode()
	{
		return countryCode;
	}

	BuddyActionListener getActionListener()
	{
		return actionListener;
	}

	int getBackgroundResource()
	{
		return R.color.np__white;
	}

	boolean isActionHidden()
	{
		// Only the listener decides visibility; subclasses choose the label and color.
		return null == actionListener;
	}

	protected boolean isActionEnabled()
	{
		return true;
	}

	/**
	 * The flag shows when the country is known.
	 */
	protected boolean isFlagVisible()
	{
		return !TextUtils.isEmpty(countryCode);
	}

	protected String getActionText(final Resources resources)
	{
		return "";
	}

	protected int getActionColor(final Resources resources)
	{
		return resources.getColor(R.color.np__palette_green);
	}
}
