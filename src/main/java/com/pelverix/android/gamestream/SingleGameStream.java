package com.pelverix.android.gamestream;

import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.WebServiceProvider;

/**
 * One user's stream, created with new rather than shared. userId is that user's id: every window
 * is fetched through fetchUserStream, which sends it as the user whose stream is asked for.
 */
public final class SingleGameStream extends StreamBase {

	private final String userId;

	public SingleGameStream(String userId) {
		this.userId = userId;
	}

	@Override
	protected void fetch(FetchTrigger trigger, final TimeWindow window, String cursor) {
		
		WebServiceProvider.getInstance().fetchUserStream(userId, trigger, window, cursor , new ResponseCallback() {

			@Override
			public void onSuccess(ApiResponse response) {
				onResponse(window, response);
			}

			@Override
			public void onFailure(Throwable e, String message, Integer statusCode) {
				onFetchError(window, e);
			}
		});
	}
}
