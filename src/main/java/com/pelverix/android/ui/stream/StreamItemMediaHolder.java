/*
 * Finds the post's image view once and binds it per post: with no image URL it is hidden;
 * otherwise it is shown, loaded from the URL and passes taps to the callback.
 */
package com.pelverix.android.ui.stream;

import android.text.TextUtils;
import android.view.View;

import com.pelverix.android.R;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.gamestream.PostItem;

/**
 * Binds the post's picture; it is hidden when the post has none, and a tap asks for it full size.
 */
final class StreamItemMediaHolder {

	private final NPStreamRemoteImageView image;
	
	public StreamItemMediaHolder(View view) {
		image = (NPStreamRemoteImageView) view.findViewById(R.id.np__game_stream_item_media_image);
	}
	
	public final void bind(final PostItem item, final StreamAdapter.StreamItemCallback callback) {
		final String imageUrl = item.getImageUrl();
		if (TextUtils.isEmpty(imageUrl)) {
			image.setVisibility(View.GONE);
			// The early return leaves the earlier listener on a reused view, but the hidden view
			// gets no taps.
			return;
		}
		
		image.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().loadImage(imageUrl, image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (callback != null) {
					callback.onImageRequested(imageUrl);
				}
			}
		});
	}
}
