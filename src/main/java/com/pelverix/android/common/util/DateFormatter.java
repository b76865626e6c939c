/*
 * Formats and parses dates with the fixed yyyy-MM-dd pattern and the US locale, so the digits and
 * separators do not vary with the device language.
 */
package com.pelverix.android.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes and reads dates (a birthday) as "yyyy-MM-dd", the form shown and sent to the server.
 */
public final class DateFormatter
{
	private static final String PATTERN = "yyyy-MM-dd";

	private DateFormatter()
	{
	}

	public static String format(Date date)
	{
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
		// date is read in the default time zone.
		return new SimpleDateFormat(PATTERN, Locale.US).format(date);
	}

	/**
	 * @return the date, or null for an empty or malformed text.
	 */
	public static Date parse(String text)
	{
		if (text == null || text.length() == 0)
		{
			return null;
		}
		try
		{
			return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
		}
		catch (ParseException e)
		{
			return null;
		}
	}
}
