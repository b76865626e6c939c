/*
 * Fills the text view of a stream row from a post on each bind, or hides it when the post has no
 * text; tapping the text only logs an analytics event.
 */
package com.pelverix.android.ui.stream;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.gamestream.PostItem;

final class StreamItemBodyHolder {

	private final TextView text;
	
	public StreamItemBodyHolder(View view) {
		text = (TextView) view.findViewById(R.id.np__game_stream_item_text);
	}
	
	public final void bind(PostItem item) {
		final String itemText = item.getText();
		if (!TextUtils.isEmpty(itemText)) {
			text.setText(itemText);
			
			text.setVisibility(View.VISIBLE);
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					Analytics.logEvent("NPA_STREAM_TAP_EVENT");
				}
			});
		} else {
			// GONE rather than INVISIBLE, so a post without text takes no space in the row, and a
			// row that showed text before is hidden again here.
			text.setVisibility(View.GONE);
		}
	}
}
