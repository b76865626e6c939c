/*
 * Lets the user edit their profile. The form is filled from ProfileManager's current profile data,
 * one setup step per field. saveChanges builds a new ProfileData from the non-empty fields and
 * sends it, with any new avatar, to ProfileManager.updateProfile. hasUnsavedChanges compares the
 * same fields with the stored profile so the cancel listener can ask before leaving.
 * CityTextWatcher and CountryViewProvider work on this dialog's selectedCountry, cityAdapter and
 * activity.
 */
package com.pelverix.android.ui.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.common.Genders;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.common.util.DateFormatter;
import com.pelverix.android.common.util.Validator;
import com.pelverix.android.localization.Country;
import com.pelverix.android.localization.LocalizedStrings;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.open.ui.datetimepicker.date.DatePickerDialog;
import com.pelverix.android.profile.NPUserProfile;
import com.pelverix.android.profile.ProfileManager;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.auth.Avatar;
import com.pelverix.android.ui.avatar.AvatarEditMenu;
import com.pelverix.android.ui.dialog.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

final public class UserProfileEditDialog extends BaseDialogFragment {
	EditText usernameField, mottoField;

	private ImageButton doneButton, backButton;
	private AutoCompleteTextView countryField;
	AutoCompleteTextView cityField;
	Spinner genderSpinner;
	Button birthdayButton;
	
	private ObjectAdapter<Country> countryAdapter = null;
	/**
	 * Package-private because CityTextWatcher fills and clears it. The country listener also
	 * clears it when the country changes.
	 */
	ObjectAdapter<String> cityAdapter = null;
	
	/**
	 * Null until a country is picked or found from the profile's code. While it is null,
	 * CityTextWatcher fetches nothing and saveChanges keeps the saved country code.
	 */
	Country selectedCountry = null;
	NPUserProfile.ProfileData profile;
	/**
	 * The avatar callbacks set at most one of these two fields: a picked image file or a chosen
	 * preset Avatar. Both are passed to updateProfile as they stand.
	 */
	Avatar selectedPersonalImage = null;
	File avatarFile;
	
	private NPCircularImageView avatar;
	private TextView titleView, descriptionView;
	/**
	 * Built on the first context menu and then kept. Once it exists, hasUnsavedChanges reports a
	 * change.
	 */
	private AvatarEditMenu avatarPicker = null;
	private OnSaveListener saveListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View userProfileView = inflater.inflate(R.layout.np__dialog_user_profile_edit, container, false);

		titleView = (TextView) userProfileView.findViewById(R.id.np__user_profile_edit_action_bar_title);
		titleView.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_edit_title_key)));
		
		descriptionView = (TextView) userProfileView.findViewById(R.id.np__user_profile_edit_description);
		descriptionView.setText(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_edit_description_key)));
		
		// The form is filled from this profile object of the current user; saveChanges sends a copy.
		profile = ProfileManager.getInstance().getCurrentProfile().profileData;
		
		avatar = (NPCircularImageView) userProfileView.findViewById(R.id.np__user_profile_edit_picture);
		// Only a logged-in user's image is loaded, and the border colour marks which case applies.
		if (SessionManager.isLoggedIn()) {
			ImageLoader.getInstance().loadImage(profile.imageUrl, avatar);
			avatar.setBorderColor(getResources().getColor(R.color.np__white));
		} else {
			avatar.setBorderColor(getResources().getColor(R.color.np__palette_orange));
		}
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view is registered on each tap before the menu opens. The null check skips
				// opening it once the fragment has no activity.
				UserProfileEditDialog.this.registerForContextMenu(v);
				Activity activity = UserProfileEditDialog.this.getActivity();
				if (activity == null) {
					return;
				}

				activity.openContextMenu(v);
			}
		});

		usernameField = (EditText) userProfileView.findViewById(R.id.np__user_profile_edit_username);
		usernameField.setText(null);
		
		if (!TextUtils.isEmpty(profile.name)) {
			usernameField.setText(profile.name);
		} else {
			usernameField.setHint(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_edit_text_name_key)));
		}

		mottoField = (EditText) userProfileView.findViewById(R.id.np__user_profile_edit_motto);
		mottoField.setText(null);
		
		String motto = profile.motto;
		if (TextUtils.isEmpty(motto)) {
			mottoField.setHint(LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_edit_title_key)));
		} else {
			mottoField.setText(motto);
		}

		setupCountryField(userProfileView);

		setupCityField(userProfileView);
		
		setupGenderSpinner(userProfileView);

		setupBirthdayField(userProfileView);

		doneButton = (ImageButton) userProfileView.findViewById(R.id.np__user_profile_edit_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				saveChanges();
			}
		});
		
		backButton = (ImageButton) userProfileView.findViewById(R.id.np__user_profile_edit_back_button);
		backButton.setOnClickListener(new CancelClickListener(this));
		
		// The inflated form is passed to the base class as its container, and the base's return
		// value becomes the dialog's view.
		return super.onCreateView(inflater, (ViewGroup) userProfileView, savedInstanceState);
	}

	// Copies the form into the profile and sends it to the server.
	void saveChanges() {
		Analytics.logEvent("NPA_EDIT_USER_PROFILE_ACCEPT_CHANGES");

		final UserProfileEditDialog dialog = this;
		// The form goes into a copy of the fields updateProfile sends, so the current user's profile
		// keeps its saved values when the update fails.
		final NPUserProfile.ProfileData profile = new NPUserProfile.ProfileData();
		// Starts from the saved values, so fields left empty keep them. Birthday is not copied
		// here because it is always set from the button below.
		profile.name = dialog.profile.name;
		profile.motto = dialog.profile.motto;
		profile.countryCode = dialog.profile.countryCode;
		profile.city = dialog.profile.city;
		profile.gender = dialog.profile.gender;

		final String name = dialog.usernameField.getText().toString();
		// A failed name check stops the save before any network call, with the name-too-long
		// message.
		if (!Validator.isValidName(name)) {
			dialog.showMessage(R.string.np__string_service_signup_error_name_is_too_long_key);
			return;
		}
		
		// An empty field never clears a value. For example, an emptied motto leaves the saved
		// motto in place.
		if (!TextUtils.isEmpty(name)) { profile.name = name; }

		final String motto = dialog.mottoField.getText().toString();
		if (!TextUtils.isEmpty(motto)) { profile.motto = motto; }

		if (dialog.selectedCountry != null) {
			profile.countryCode = dialog.selectedCountry.getCode();
		}

		final String city = dialog.cityField.getText().toString();
		if (!TextUtils.isEmpty(city)) { profile.city = city; }
		
		// The spinner's selected row text is read. An empty string means the hidden hint row,
		// which keeps the saved gender.
		final String gender = ((TextView)dialog.genderSpinner.findViewById(R.id.np__user_profile_spinner_text)).getText().toString();
		if (!TextUtils.isEmpty(gender)) { profile.gender = Genders.fromLabel(gender); }
		
		final String birthdayText = dialog.birthdayButton.getText().toString();
		// Birthday has no empty check and is always replaced by whatever DateFormatter.parse
		// returns for the button text.
		profile.birthday = DateFormatter.parse(birthdayText);
										
		// Progress stays up until a callback hides it. On failure the dialog stays open with the
		// form intact, so the user can retry.
		dialog.showProgress(R.string.np__string_service_profile_edit_updating_label_key);
		ProfileManager.getInstance().updateProfile(profile, dialog.avatarFile, dialog.selectedPersonalImage, new ProfileManager.UpdateCallback() {
			@Override
			public void onSuccess(NPUserProfile.ProfileData newProfile) {
				dialog.hideProgress();
				if (dialog.saveListener != null) {
					// The listener gets the profile passed to onSuccess, not the local copy built
					// above.
					dialog.saveListener.onSaved(newProfile); 
				}
				dialog.dismissDialog();
			}
			@Override
			public void onFailure() {
				dialog.hideProgress();
				dialog.showMessage(R.string.np__string_service_profile_edit_updating_failed_label_key);
			}
		});
	}

	// Gives the cancel listener access to the protected alert of the base dialog.
	void showLeaveWithoutSaveAlert(int messageId, int persistId, int leaveId,
			View.OnClickListener onPersist, View.OnClickListener onLeave) {
		showAlertWithButtons(0, messageId, persistId, leaveId, onPersist, onLeave);
	}

	/**
	 * Returns true at the first difference it finds. Text fields are compared ignoring case, so a
	 * change of letter case alone counts as unchanged. Any exception while reading the form is
	 * logged and treated as no changes.
	 */
	final boolean hasUnsavedChanges() {
		try {
			if (this.avatarPicker != null || this.avatarFile != null) {
				return true;
			}
			
			if (!this.usernameField.getText().toString().equalsIgnoreCase(this.profile.name)) {
				return true;
			}

			if (!this.mottoField.getText().toString().equalsIgnoreCase(this.profile.motto)) {
				return true;
			}

			// No country picked leaves the profile's country, as saveChanges does.
			if (this.selectedCountry != null && !this.selectedCountry.getCode().equalsIgnoreCase(this.profile.countryCode)) {
				return true;
			}

			if (!this.cityField.getText().toString().equalsIgnoreCase(this.profile.city)) {
				return true;
			}

			final String birthdayText = this.birthdayButton.getText().toString();
			Date birthday = DateFormatter.parse(birthdayText);
			// One date present and the other absent counts as a change, so the next comparison
			// only runs with both dates non-null.
			if ((birthday == null && this.profile.birthday != null) || (this.profile.birthday== null && birthday != null)) {
				return true;
			}
			
			if (birthday != null && birthday.compareTo(this.profile.birthday) != 0) {
				return true;
			}

			final String gender = ((TextView)this.genderSpinner.findViewById(R.id.np__user_profile_spinner_text)).getText().toString();
			// An empty spinner text is the hint row, which matches only a saved gender of UNKNOWN.
			if (TextUtils.isEmpty(gender)) {
				return this.profile.gender != NPUserProfile.NPUserGender.UNKNOWN;
			}

			// Genders are compared as enum values through compareTo.
			if (Genders.fromLabel(gender).compareTo(this.profile.gender) != 0) {
				return true;
			}
		} catch (Exception e) {
			NPLog.e("Failed while extracing the form fields with exception: " + e);
			return false;
		}
		
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.logEvent("NPA_EDIT_USER_PROFILE_DISPLAYED");
	}

	private void setupCountryField(final View rootView) {
		countryField = (AutoCompleteTextView) rootView.findViewById(R.id.np__user_profile_edit_country);
		
		// offer all known countries as suggestions
		List<Country> suggestions = new ArrayList<Country>(LocalizedStrings.getInstance().getCountries().values());
		countryAdapter = new ObjectAdapter<Country>(getActivity(), R.layout.np__layout_user_profile_country_raw, suggestions, new CountryViewProvider(this));
		countryField.setAdapter(countryAdapter);
		
		countryField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// A new country empties the city text and its suggestions, because they belonged
				// to the country picked before.
				selectedCountry = (Country) parent.getItemAtPosition(position);
				if (cityAdapter != null) {
					cityAdapter.clear();
					cityField.setText(null);
				}
			}
		});
		
		
		// The stored code preselects the country and sets selectedCountry, so saving without
		// touching the field keeps the code.
		final String countryCode = this.profile.countryCode;
		if (!TextUtils.isEmpty(countryCode)) {
			final Map<String, Country> countries = LocalizedStrings.getInstance().getCountries();		
			final Country country = countries.get(countryCode);
			this.countryField.setText(country.getName());
			selectedCountry = country;
		}
		
		final String hintText = LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_edit_text_county_key));
		this.countryField.setHint(hintText);
	}
	
	private void setupCityField(final View rootView) {
		cityField = (AutoCompleteTextView) rootView.findViewById(R.id.np__user_profile_edit_city);
		// Starts empty, and CityTextWatcher fills it from fetchCitySuggestions.
		cityAdapter = new ObjectAdapter<String>(getActivity(), R.layout.np__layout_user_profile_drop_down_raw, new ArrayList<String>(), null);

		cityField.setAdapter(cityAdapter);
		final String city = this.profile.city;
		if (!TextUtils.isEmpty(city)) {
			cityField.setText(city);
		}

		final String hintText = LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_edit_text_city_key));
		cityField.setHint(hintText);
		// The watcher is added after the saved city is written, so prefilling does not start a
		// fetch.
		cityField.addTextChangedListener(new CityTextWatcher(this));
	}

	private void setupGenderSpinner(final View rootView) {
		String[] genderstrings = getResources().getStringArray(R.array.np__user_profile_edit_gender);
		for (int i = 0; i < genderstrings.length; i++) {
			// Entries are localized in place before the adapter receives the array.
			genderstrings[i] = LocalizedStrings.getInstance().localize(genderstrings[i]);
		}
		
		
		// The adapter reports one item fewer than the array holds, which hides the last entry from
		// the list. For example, four entries give a count of 3: the list shows positions 0 to 2,
		// and position 3 appears only as the selected view.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.np__layout_user_profile_drop_down_raw, genderstrings) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				final TextView text = ((TextView)view.findViewById(R.id.np__user_profile_spinner_text));
								
				// the last entry is hidden from the list and serves as the hint
				if (position == getCount()) {
					// Blanking the text makes saveChanges and hasUnsavedChanges read an empty
					// string for this row. getItem still reaches the last array entry for the
					// hint.
					text.setText("");
					text.setHint(getItem(getCount())); 
				} else {
					text.setTextColor(getResources().getColor(R.color.np__palette_dark_blue));
				}

				return view;
			}

			@Override
			public int getCount() {
				return super.getCount() - 1;
			}
		};

		genderSpinner = (Spinner) rootView.findViewById(R.id.np__user_profile_edit_gender);
		genderSpinner.setAdapter(spinnerArrayAdapter);
		// A null gender keeps the spinner's default selection.
		if (this.profile.gender != null) {
			final NPUserProfile.NPUserGender gender = this.profile.gender;
			
			// The raw array is read again and localized the same way, so getPosition finds the
			// matching localized string. Indexes 0 to 2 map MALE, FEMALE and UNSPECIFIED, and any
			// other value selects index 3.
			String[] genders = AppContextHolder.getInstance().getContext().getResources().getStringArray(R.array.np__user_profile_edit_gender);
			String genderString = null;
			switch (gender) {
				case MALE:
					genderString = LocalizedStrings.getInstance().localize(genders[0]);
					break;
				case FEMALE:
					genderString = LocalizedStrings.getInstance().localize(genders[1]);
					break;
				case UNSPECIFIED:
					genderString = LocalizedStrings.getInstance().localize(genders[2]);
					break;
				default:
					genderString = LocalizedStrings.getInstance().localize(genders[3]);
					break;
			}
			
			int position = spinnerArrayAdapter.getPosition(genderString);
			genderSpinner.setSelection(position);
		}
	}
	
	private void setupBirthdayField(final View rootView) {
		// The picker opens on today's date, and the same calendar caps the year range on each tap.
		final Calendar calendar = Calendar.getInstance();
		final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {					
					@Override
					public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
						// The month is passed straight through, matching the zero-based
						// Calendar.MONTH used to set up the picker. The resulting time is midnight
						// in the default time zone.
						final Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
						UserProfileEditDialog.this.updateBirthdayText(date);						
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
		
		this.birthdayButton = (Button) rootView.findViewById(R.id.np__user_profile_edit_birthday);
		this.birthdayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The latest year that can be chosen is thirteen years before the current year.
				// The earliest is the picker's own minimum.
				datePickerDialog.setYearRange(datePickerDialog.getMinYear(), calendar.get(Calendar.YEAR) - 13);
				datePickerDialog.setCloseOnSingleTapDay(false);
				datePickerDialog.show(getChildFragmentManager(), datePickerDialog.getTag());
			}
		});
		
		// Shows the saved birthday, or the hint when there is none.
		updateBirthdayText(this.profile.birthday);
	}
	
	private void updateBirthdayText(final Date date) {
		// A null date sets only the hint and leaves any existing text as it is.
		if (date != null) {
			this.birthdayButton.setText(DateFormatter.format(date));
		} else {
			final String hintText = LocalizedStrings.getInstance().localize(getResources().getString(R.string.np__string_service_profile_edit_text_birthday_key));
			this.birthdayButton.setHint(hintText);
		}
	}

	/**
	 * When no listener is set, a successful save just closes the dialog.
	 */
	public void setSaveListener(final OnSaveListener listener) {
		this.saveListener  = listener;
	}
	
	/**
	 * Receives the profile returned by the update after it succeeds.
	 */
	public interface OnSaveListener { 
		public void onSaved(NPUserProfile.ProfileData profile);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu object is created once and reused. The avatar source is read from the current
		// profile only at that first creation.
		if (this.avatarPicker == null) {
			final NPUserProfile.ProfileOptions avatarSource = ProfileManager.getInstance().getCurrentProfile().avatarSource;
			this.avatarPicker = new AvatarEditMenu(getActivity(), getChildFragmentManager(), avatarSource, new AvatarEditMenu.Listener() {
				@Override
				public void onAvatarReady(File avatarFile, Bitmap bitmap) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_SELECT_AVATAR");

					// A picked image shows its bitmap and drops any preset choice, so
					// updateProfile gets the file alone.
					UserProfileEditDialog.this.avatar.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
					UserProfileEditDialog.this.avatarFile = avatarFile;
					UserProfileEditDialog.this.selectedPersonalImage = null;
				}
				
				@Override
				public void onAvatarChosen(Avatar personalImage) {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_SELECT_PERSONAL_IMAGE");

					// A chosen preset loads from its URL and drops any picked file.
					ImageLoader.getInstance().loadImage(personalImage.getImageUrl(), UserProfileEditDialog.this.avatar);
					UserProfileEditDialog.this.avatarFile = null;
					UserProfileEditDialog.this.selectedPersonalImage = personalImage;
				}

				@Override
				public void onCancel() {
					Analytics.logEvent("NPA_EDIT_USER_PROFILE_PROFILE_IMAGE_CANCELLED");
				}
			});
		}
		
		// Each time the context menu opens, it is filled from the same picker.
		this.avatarPicker.populateMenu(menu);
	}
	
}
