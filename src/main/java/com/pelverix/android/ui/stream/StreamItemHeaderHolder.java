/*
 * Fills the header of a stream row with the title, the relative creation time and the author
 * picture. The title falls back to the app name when the post has none. Taps on the title and on
 * the picture both pass the post's user id to the callback. A null post hides the header and the
 * bind returns at once.
 */
package com.pelverix.android.ui.stream;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.AppContextHolder;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.gamestream.PostItem;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.ui.dialog.TimestampFormatter;
import com.pelverix.android.ui.elements.MarkupFormatter;

final class StreamItemHeaderHolder {

	private final View container;
	private final TextView title;
	private final NPCircularImageView picture;
	private final TextView storyTime;
	
	public StreamItemHeaderHolder(View view) {
		container = view.findViewById(R.id.np__game_stream_item_header_container);
		title = (TextView) view.findViewById(R.id.np__game_stream_item_header_title);
		picture = (NPCircularImageView) view.findViewById(R.id.np__game_stream_item_header_picture);
		storyTime = (TextView) view.findViewById(R.id.np__game_stream_item_header_story_time);
	}
	
	/**
	 * Both listeners capture item and callback. Each tap logs a shared header event, then one that
	 * names the part tapped.
	 */
	public final void bind(final PostItem item, final StreamAdapter.StreamItemCallback callback) {
		if (item != null) {
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
			return;
		}
		
		final Context context = AppContextHolder.getInstance().getContext();
		final Resources resources = context.getResources();
		
		String titleText = item.getTitle();
		if (TextUtils.isEmpty(titleText)) {
			// Used when the post's title is null or empty. The result still goes through
			// MarkupFormatter like any title.
			titleText = resources.getString(R.string.np__application_name);
		}
		
		title.setText(MarkupFormatter.format(titleText));
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_TAP_HEADER");
				Analytics.logEvent("NPA_STREAM_TAP_HEADER_TITLE");
				
				callback.onItemSelected(item.getUserId());
			}
		});
		
		final Long creationTimestamp = Long.valueOf(item.getCreationTimestamp());
		storyTime.setText(TimestampFormatter.formatRelativeTime(resources, creationTimestamp));
		
		final String picUrl = item.getTitleImageUrl();
		if (TextUtils.isEmpty(picUrl)) {
			// The default image is set explicitly when there is no URL, so the view never keeps a
			// picture from an earlier bind.
			picture.setImageResource(R.drawable.np__ic_default_player_profile);
		} else {
			ImageLoader.getInstance().loadImage(picUrl, picture);
		}
		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Analytics.logEvent("NPA_STREAM_TAP_HEADER");
				Analytics.logEvent("NPA_STREAM_TAP_HEADER_ICON");
				
				callback.onItemSelected(item.getUserId());
			}
		});
	}
}
