/*
 * Matches the whole address against Android's EMAIL_ADDRESS pattern; a match on part of the string
 * is not enough.
 */
package com.pelverix.android.ui.dialog;

import android.util.Patterns;

/**
 * Checks the form of an email address before it is sent.
 */
public final class EmailValidator
{
	private EmailValidator()
	{
	}

	/**
	 * False for null.
	 */
	public static boolean isValid(String email)
	{
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
