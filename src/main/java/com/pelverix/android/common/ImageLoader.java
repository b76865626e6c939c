/*
 * Loads remote images into image views through one shared Volley image loader, whose memory cache
 * is an LRU of decoded bitmaps sized in kilobytes. initialize must run once before getInstance,
 * which otherwise only logs a warning and returns null. Each load is remembered per view in a weak
 * map, so the next loadImage for that view cancels the earlier request before starting its own.
 */
package com.pelverix.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pelverix.android.open.NPLog;

import java.util.WeakHashMap;

/**
 * Loads remote images into image views. Volley downloads and decodes them, and keeps the recent
 * ones in memory. A view that is given a new URL drops its pending load, so a recycled list row
 * shows the image of its current item.
 */
public final class ImageLoader
{
	private static ImageLoader instance = null;

	private final com.android.volley.toolbox.ImageLoader loader;
	/** The pending or finished load of each view. */
	private final WeakHashMap<ImageView, com.android.volley.toolbox.ImageLoader.ImageContainer> loads = new WeakHashMap<ImageView, com.android.volley.toolbox.ImageLoader.ImageContainer>();

	public static void initialize(Context context)
	{
		if (instance != null)
		{
			return;
		}
		// The application context is used so that the request queue never refers to a passed-in
		// activity.
		instance = new ImageLoader(context.getApplicationContext());
	}

	public static ImageLoader getInstance()
	{
		if (instance == null)
		{
			NPLog.warnToConsoleInAnyCase("Tried to access " + ImageLoader.class.getSimpleName() + " without initialize it first");
		}
		return instance;
	}

	private ImageLoader(Context context)
	{
		// An eighth of the heap, counted in kilobytes.
		final int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheKb)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// This must use the same unit as the cache limit. A 1000 x 1000 ARGB_8888 bitmap
				// is 4000000 bytes, which is counted as 3906.
				return bitmap.getByteCount() / 1024;
			}
		};
		this.loader = new com.android.volley.toolbox.ImageLoader(Volley.newRequestQueue(context), new com.android.volley.toolbox.ImageLoader.ImageCache()
		{
			@Override
			public Bitmap getBitmap(String url)
			{
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap)
			{
				cache.put(url, bitmap);
			}
		});
	}

	/**
	 * Shows the image at the URL in the view once it has arrived; until then the view keeps what it
	 * shows. Call it on the main thread. An empty URL, or a failed load, leaves the view as it is. A
	 * view that is a LoadedUrlHolder and already shows this URL is not loaded again.
	 */
	public void loadImage(final String url, final ImageView view)
	{
		// Cancelling first means an older, slower download can never overwrite the image for the
		// view's new URL, even when the method then returns early.
		final com.android.volley.toolbox.ImageLoader.ImageContainer previous = this.loads.remove(view);
		if (previous != null)
		{
			previous.cancelRequest();
		}
		if (TextUtils.isEmpty(url))
		{
			return;
		}
		// The skip comes only after the old request is gone. The holder's URL is set only once a
		// bitmap has actually been shown.
		if (view instanceof LoadedUrlHolder && url.equals(((LoadedUrlHolder) view).getLastKnownLoadedUrl()))
		{
			return;
		}

		final com.android.volley.toolbox.ImageLoader.ImageContainer load = this.loader.get(url, new com.android.volley.toolbox.ImageLoader.ImageListener()
		{
			@Override
			public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate)
			{
				final Bitmap bitmap = response.getBitmap();
				// An immediate answer without a bitmap only says the download has started.
				if (bitmap == null)
				{
					return;
				}
				view.setImageBitmap(bitmap);
				if (view instanceof LoadedUrlHolder)
				{
					((LoadedUrlHolder) view).setLastKnownLoadedUrl(url);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error)
			{
				NPLog.w("Failed to load the image " + url + ": " + error);
			}
		});
		this.loads.put(view, load);
	}
}
