/*
 * Checks a typed user name against the service's length limit.
 */
package com.pelverix.android.common.util;

/**
 * Checks what the user types before it is sent.
 */
public final class Validator
{
	/** The longest user name the service accepts. */
	private static final int MAX_NAME_LENGTH = 20;

	private Validator()
	{
	}

	/**
	 * @return false when the name is too long.
	 */
	public static boolean isValidName(String name)
	{
		// A null name passes, a name of exactly 20 characters passes, and one of 21 fails.
		return name == null || name.length() <= MAX_NAME_LENGTH;
	}
}
