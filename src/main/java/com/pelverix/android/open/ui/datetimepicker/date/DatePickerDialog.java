/*
 * Wraps android.app.DatePickerDialog in a support DialogFragment. newInstance stores the listener
 * and the start date. setYearRange and setCloseOnSingleTapDay must be called before the dialog is
 * shown, because onCreateDialog reads them once. Both the platform's OK callback and the optional
 * day-change callback go through dateSet, which remembers the choice and forwards it.
 */
package com.pelverix.android.open.ui.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date picker dialog fragment over the platform's date picker. The month is zero-based, as in
 * Calendar. The picker offers only dates within the year range, and opens on the given date or the
 * nearest date in range.
 */
public class DatePickerDialog extends DialogFragment
{
	public static interface OnDateSetListener
	{
		void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
	}

	private static final int DEFAULT_MIN_YEAR = 1900;
	private static final int DEFAULT_MAX_YEAR = 2100;

	private OnDateSetListener listener;
	private int year;
	private int month;
	private int day;
	private int minYear = DEFAULT_MIN_YEAR;
	private int maxYear = DEFAULT_MAX_YEAR;
	private boolean closeOnSingleTapDay = false;

	/**
	 * The vibrate flag is accepted for compatibility; the platform picker gives its own feedback.
	 */
	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day, boolean vibrate)
	{
		final DatePickerDialog dialog = new DatePickerDialog();
		dialog.listener = listener;
		dialog.year = year;
		dialog.month = month;
		dialog.day = day;
		return dialog;
	}

	public void setYearRange(int minYear, int maxYear)
	{
		if (maxYear < minYear)
		{
			// Equal years are accepted, which gives a range of a single year.
			throw new IllegalArgumentException("Year end must be larger than year start");
		}
		this.minYear = minYear;
		this.maxYear = maxYear;
	}

	public int getMinYear()
	{
		return this.minYear;
	}

	/**
	 * When true, picking a day sets the date and closes the dialog at once, without the OK button.
	 */
	public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay)
	{
		this.closeOnSingleTapDay = closeOnSingleTapDay;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				dateSet(year, monthOfYear, dayOfMonth);
			}
		}, this.year, this.month, this.day);

		final DatePicker picker = dialog.getDatePicker();
		// The range runs from the first day of minYear to the last day of maxYear, in the device's
		// default time zone.
		picker.setMinDate(new GregorianCalendar(this.minYear, Calendar.JANUARY, 1).getTimeInMillis());
		picker.setMaxDate(new GregorianCalendar(this.maxYear, Calendar.DECEMBER, 31).getTimeInMillis());
		if (this.closeOnSingleTapDay)
		{
			// Re-initializing with the picker's own current date only attaches the change
			// listener. From then on, each day change counts as the final choice.
			picker.init(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), new DatePicker.OnDateChangedListener()
			{
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
				{
					dateSet(year, monthOfYear, dayOfMonth);
					dismiss();
				}
			});
		}
		return dialog;
	}

	private void dateSet(int year, int monthOfYear, int dayOfMonth)
	{
		// The picked date is where the picker opens next time.
		this.year = year;
		this.month = monthOfYear;
		this.day = dayOfMonth;
		// With no listener, the picked date is only recorded.
		if (this.listener != null)
		{
			this.listener.onDateSet(this, year, monthOfYear, dayOfMonth);
		}
	}
}
