/*
 * Replaces a named placeholder token in a label with a value.
 */
package com.pelverix.android.common.util;

/**
 * Fills a named placeholder of a localized label with a value.
 */
public final class LabelFormatter
{
	/**
	 * The placeholders, as written in the client strings the server sends.
	 */
	public enum Field
	{
		NEXTPEER_ID("{NEXTPEER_ID}"),
		USER_NAME("{USER_NAME}");

		private final String token;

		Field(String token)
		{
			this.token = token;
		}
	}

	private LabelFormatter()
	{
	}

	/**
	 * @return the label with every occurrence of the field's placeholder replaced by value.
	 */
	public static String format(String label, Field field, String value)
	{
		// Every occurrence is replaced, and a null value removes the token: "Hi {USER_NAME}!" with
		// null gives "Hi !".
		return label.replace(field.token, value == null ? "" : value);
	}
}
