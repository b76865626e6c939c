/*
 * Immutable pair of an avatar's id and image URL, set once in the constructor and read through the
 * getters.
 */
package com.pelverix.android.ui.auth;

/**
 * One of the avatars the server offers (user/list-avatars).
 */
public final class Avatar
{
	private final String id;
	private final String imageUrl;

	public Avatar(String id, String imageUrl)
	{
		this.id = id;
		this.imageUrl = imageUrl;
	}

	public String getId()
	{
		return id;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}
}
