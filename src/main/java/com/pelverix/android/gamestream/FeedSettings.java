package com.pelverix.android.gamestream;

import com.c.a.a.ac;

/**
 * autoRefreshInterval is copied into the stream's refresh interval on every successful reply.
 */
public final class FeedSettings {

	@ac(a="autoRefreshInterval")
	private int autoRefreshInterval;
	
	public int getAutoRefreshInterval() {
		return this.autoRefreshInterval;
	}

}
