/*
 * Lists the kinds of promoted object. Gson reads and writes each one as the string of its number,
 * and getValue gives the same number as an int.
 */
package com.pelverix.android.common;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * The kind of object a stream post promotes, read from a post's "type" and sent back as
 * "objectType" when asking for its install details.
 */
public enum NPAdObjectType implements NPGsonSerializable
{
	@SerializedName("0") POST(0),
	@SerializedName("1") GAME(1);

	private final int value;

	NPAdObjectType(final int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
