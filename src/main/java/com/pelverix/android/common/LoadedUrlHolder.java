/*
 * Lets ImageLoader skip reloading a view whose last shown image already came from the requested
 * URL.
 */
package com.pelverix.android.common;

/**
 * A view that remembers the URL of the image it last loaded.
 */
public interface LoadedUrlHolder
{
	String getLastKnownLoadedUrl();

	void setLastKnownLoadedUrl(String url);
}
