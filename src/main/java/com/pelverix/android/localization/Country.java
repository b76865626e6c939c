/*
 * Pairs a country's code with its name. Only classes in this package can create one, because the
 * constructor is package-private.
 */
package com.pelverix.android.localization;

/**
 * A country the profile can name: its lower-case ISO code (as the server and the np__flag_
 * drawables use it) and its display name.
 */
public final class Country
{
	private final String code;
	private final String name;

	Country(String code, String name)
	{
		this.code = code;
		this.name = name;
	}

	public String getCode()
	{
		return code;
	}

	public String getName()
	{
		return name;
	}
}
