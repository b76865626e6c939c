package com.pelverix.android.ui.stream;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelverix.android.common.LoadedUrlHolder;

/**
 * An image view that remembers the URL it was last loaded from.
 *
 */
public class NPStreamRemoteImageView extends ImageView implements LoadedUrlHolder {
	
	/**
	 * This is null until setLastKnownLoadedUrl is called. This class only stores the URL and never
	 * loads from it.
	 */
	private String mLastLoadedUrl;
	
	public NPStreamRemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public String getLastKnownLoadedUrl() {
		return mLastLoadedUrl;
	}
	
	@Override
	public void setLastKnownLoadedUrl(String url) {
		mLastLoadedUrl = url;
	}
}
