/*
 * Groups the header, body, media and footer holders built from one row view, so the views of each
 * part are looked up once and each part can be bound on its own.
 */
package com.pelverix.android.ui.stream;

import android.view.View;

final class StreamItemViewHolders {

	public final StreamItemHeaderHolder header;
	public final StreamItemBodyHolder body;
	public final StreamItemMediaHolder media;
	public final StreamItemFooterHolder footer;
	
	public StreamItemViewHolders(View view) {
		header = new StreamItemHeaderHolder(view);
		body = new StreamItemBodyHolder(view);
		media = new StreamItemMediaHolder(view);
		footer = new StreamItemFooterHolder(view);
	}
}
