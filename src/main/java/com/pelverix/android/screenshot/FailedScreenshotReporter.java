/*
 * Sends the GL version, vendor, renderer and extension strings of a failed screenshot, along with
 * the current log history, to the web service, and logs whether the report went through.
 */
package com.pelverix.android.screenshot;

import com.pelverix.android.session.SessionManager;
import com.pelverix.android.network.ApiResponse;
import com.pelverix.android.network.ResponseCallback;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;

final class FailedScreenshotReporter {

	public static void reportFailedScreenshot(String glVersion, String glVendor, String glRenderer, String glExtensions) {
		SessionManager.load();
		// The history may be null, and it is passed to the service as it is.
		String logHistoryOrNull = NPLog.getInstance().getLogHistoryOrNull();
		WebServiceProvider.getInstance().reportScreenshotFailure(glVersion, glVendor, glRenderer, glExtensions, logHistoryOrNull, new ResponseCallback() {

			@Override
			public void onSuccess(ApiResponse response) {
				NPLog.d("Successfully reported failed KHR screenshot");
			}

			@Override
			public void onFailure(Throwable error, String content, Integer statusCode) {
				// Only the error message is logged; the response content and status code are
				// ignored.
				NPLog.e("Failed to report failed KHR screenshot - " + error.getMessage());
			}
		});
	}
}
