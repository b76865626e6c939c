package com.pelverix.android.ui.stream;

import android.view.View;

import com.pelverix.android.gamestream.PostItem;

/**
 * Given a posts list item structure and a post item to bind, is responsible to affect the UI content in accordance with the post item data model.
 *
 */
final class StreamItemBinder {

	/**
	 * New holders are built on every call. Header, media and footer receive the callback, while
	 * the body only gets the post. The same view is returned.
	 */
	public static View bind(final View view, final PostItem postItem, final StreamAdapter.StreamItemCallback callback) {
		final StreamItemViewHolders holders = new StreamItemViewHolders(view);
		holders.header.bind(postItem, callback);
		holders.body.bind(postItem);
		holders.media.bind(postItem, callback);
		holders.footer.bind(postItem, callback);
		
		return view;
	}
}
