/*
 * Loads city suggestions for the edit dialog's city field as the user types, keyed by the selected
 * country's code. It fetches when the text grows past the two-character threshold and clears the
 * dialog's cityAdapter when the text falls back below it.
 */
package com.pelverix.android.ui.profile;

import android.text.Editable;
import android.text.TextWatcher;

import com.pelverix.android.localization.LocalizedStrings;

import java.util.List;

final class CityTextWatcher implements TextWatcher {
	final UserProfileEditDialog dialog;

	CityTextWatcher(UserProfileEditDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// Without a country nothing is fetched or cleared.
		if (this.dialog.selectedCountry == null) {
			return;
		}

		final int cityLength = s.length();
		// Derives the length before this change: the current length minus the inserted characters
		// plus the replaced ones.
		final int finalCityLength = cityLength - count + before;

		// fetch suggestions once the text reaches two characters, clear them when it drops below
		if (cityLength >= 2 && finalCityLength < 2) {
			// Example: typing "P" then "a" gives length 2, count 1 and before 0, so the previous
			// length is 1 and a fetch for "Pa" starts. Deleting back to "P" gives length 1, count
			// 0 and before 1, so the previous length is 2 and the list is cleared.
			LocalizedStrings.getInstance().fetchCitySuggestions(this.dialog.selectedCountry.getCode(), s.toString(), new LocalizedStrings.SuggestionListener() {
				
				@Override
				public void onSuggestions(List<String> suggestions) {
					for (final String suggestion : suggestions) {						
						CityTextWatcher.this.dialog.cityAdapter.add(suggestion);
					}
				}
			});
		} else if (cityLength < 2 && finalCityLength >= 2) {
			this.dialog.cityAdapter.clear();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void afterTextChanged(Editable s) {}

}
