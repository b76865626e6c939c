/*
 * Turns a localized gender label from the profile screen's spinner back into a gender. It
 * localizes each key of the gender string array and matches the result against the label.
 */
package com.pelverix.android.common;

import android.content.res.Resources;

import com.pelverix.android.R;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.profile.NPUserProfile;

/**
 * Maps the gender labels of the profile screen back to genders.
 */
public final class Genders
{
	/** In the order of the np__user_profile_edit_gender array. */
	private static final NPUserProfile.NPUserGender[] GENDERS = {
		NPUserProfile.NPUserGender.MALE,
		NPUserProfile.NPUserGender.FEMALE,
		NPUserProfile.NPUserGender.UNSPECIFIED
	};

	private Genders()
	{
	}

	/**
	 * @param label a localized entry of the gender spinner.
	 * @return its gender; UNKNOWN for any other label.
	 */
	public static NPUserProfile.NPUserGender fromLabel(String label)
	{
		final Resources resources = AppContextHolder.getInstance().getContext().getResources();
		final String[] keys = resources.getStringArray(R.array.np__user_profile_edit_gender);
		// The loop stops at the shorter of the two arrays, so extra keys or genders are ignored.
		// Position i of the array must hold the gender at GENDERS[i]; a label equal to the
		// localized second key gives FEMALE.
		for (int i = 0; i < GENDERS.length && i < keys.length; i++)
		{
			if (LocalizedStrings.getInstance().localize(keys[i]).equals(label))
			{
				return GENDERS[i];
			}
		}
		return NPUserProfile.NPUserGender.UNKNOWN;
	}
}
