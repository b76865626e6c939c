/*
 * Settings block of a feed reply, carrying the auto-refresh interval StreamBase exposes.
 */
package com.pelverix.android.gamestream;

import com.google.gson.annotations.SerializedName;

public final class FeedSettings {

	@SerializedName("autoRefreshInterval")
	private int autoRefreshInterval;
	
	public int getAutoRefreshInterval() {
		return this.autoRefreshInterval;
	}

}
