package com.pelverix.android.gamestream;

import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.WebServiceProvider;

/**
 * One stream per gameId, created with new rather than shared. Every window is fetched through
 * fetchUserStream with this gameId.
 */
public final class SingleGameStream extends StreamBase {

	private final String gameId;

	public SingleGameStream(String gameId) {
		this.gameId = gameId;
	}

	@Override
	protected void fetch(FetchTrigger trigger, final TimeWindow window, String cursor) {
		
		WebServiceProvider.getInstance().fetchUserStream(gameId, trigger, window, cursor , new ResponseCallback() {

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
