/*
 * Supplies the label and flag icon for each Country row in the edit dialog's country list, using
 * the dialog's activity to reach the resources.
 */
package com.pelverix.android.ui.profile;

import android.graphics.drawable.Drawable;

import com.pelverix.android.localization.Country;

final class CountryViewProvider implements ObjectAdapter.ItemProvider {

	final UserProfileEditDialog dialog;

	CountryViewProvider(final UserProfileEditDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public String getLabel(final Object item) {
		final Country country = (Country) item;
		return country.getName();
	}

	@Override
	public Drawable getIcon(final Object item) {
		final Drawable flag;
		final Country country = (Country) item;
		// The flag drawable is found by name from the country code, and getIdentifier gives 0 when
		// no such drawable exists, which yields a null icon.
		final int id = this.dialog.getActivity().getResources().getIdentifier("np__flag_" + country.getCode(), "drawable", this.dialog.getActivity().getPackageName());
		if (id != 0) {
			flag = this.dialog.getActivity().getResources().getDrawable(id);
		} else {
			flag = null; 
		}

		return flag;
	}
}
