/*
 * Runs two long-polling threads, one against the user fetch URL and one against the game fetch
 * URL. Both threads share one OkHttp client, whose connect and read timeouts are given in seconds,
 * along with one generator and one callback. The callback passes each thread outcome to the
 * PushListener, logging connection, parse and unknown-code failures first. The first
 * setParameterGenerator call starts both threads; later calls while running only hand the
 * generator to them. stop closes and drops both threads so that a later call builds fresh ones.
 */
package com.pelverix.android.push;

import com.squareup.okhttp.OkHttpClient;
import com.pelverix.android.open.NPLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

final public class DefaultPushClient implements PushClient {

	private volatile boolean 					running = false;
	private final    OkHttpClient httpClient;
	private volatile PollingThread             userPollingThread;
	private volatile PollingThread             gamePollingThread;
	private final PollingThread.PollingCallback     pollingCallback;
	private volatile RequestParameterGenerator parameterGenerator;
	private String baseUrl;


	public DefaultPushClient(final String baseUrl, int connectTimeout, int readTimeout, final PushListener listener) {
		// create the client
		httpClient = new OkHttpClient();
		// The read timeout caps how long one long-poll request may wait; when it expires,
		// PollingThread usually just logs a listen timeout and polls again.
		httpClient.setConnectTimeout(connectTimeout, TimeUnit.SECONDS);
		httpClient.setReadTimeout(readTimeout, TimeUnit.SECONDS);

		this.baseUrl = baseUrl;

		this.pollingCallback = new PollingThread.PollingCallback() {

			@Override
			public final void onMessage(String message) {
				listener.onPushMessageReceived(message);
			}

			@Override
			public final void onAuthorizationFailed() {
				listener.onAuthorizationFailed();
			}

			@Override
			public final void onServerError(FetchType requestType) {
				listener.onRequestFailed(PushErrorType.SERVER_ERROR, requestType);
			}

			@Override
			public final void onConnectionFailed(IOException e, FetchType requestType) {
				NPLog.e("Failed to connect due to " + e);
				listener.onConnectionFailed(requestType);
			}

			@Override
			public final void onParseFailed(String response, JSONException e, FetchType requestType) {
				NPLog.e("Failed to parse response " + response + " due to " + e);
				listener.onRequestFailed(PushErrorType.RESPONSE_PARSE_ERROR, requestType);
			}

			@Override
			public final void onBadRequest(FetchType requestType) {
				listener.onRequestFailed(PushErrorType.BAD_REQUEST, requestType);
			}

			@Override
			public final void onUnknownErrorCode(int errorCode, FetchType requestType) {
				NPLog.e("Unknown error code " + errorCode);
				listener.onRequestFailed(PushErrorType.UNKNOWN_ERROR_CODE, requestType);
			}
		};
	}

	@Override
	final public synchronized void setParameterGenerator(RequestParameterGenerator parameterGenerator) {
		this.parameterGenerator = parameterGenerator;
		// While running, both threads take the new generator and cancel their in-flight call, so
		// their next request is built with it.
		if (this.running) {
			NPLog.i("Updating request generator");
			userPollingThread.setParameterGenerator(this.parameterGenerator);
			gamePollingThread.setParameterGenerator(this.parameterGenerator);
		}
		// Returning here keeps a repeated call from starting a second pair of threads.
		if (this.running) {
			return;
		}

		if (parameterGenerator == null) {
			throw new IllegalArgumentException("must set parameter generator");
		}

		// baseUrl is ApiConstants.getBaseUrl(), which ends with "/".
		this.userPollingThread = new PollingThread(this.baseUrl + "v3/user/fetch", this.httpClient, this.pollingCallback, this.parameterGenerator, FetchType.USER);
		this.gamePollingThread = new PollingThread(this.baseUrl + "v3/game/fetch", this.httpClient, this.pollingCallback, this.parameterGenerator, FetchType.GAME);
		userPollingThread.start();
		gamePollingThread.start();

		// Set only after both threads have started, so a throw above leaves the client stopped.
		this.running = true;
	}

	@Override
	final public synchronized void stop() {
		if (!running) {
			return;
		}

		// close only clears each thread's flag and cancels its call; it does not wait for the
		// threads to end.
		userPollingThread.close();
		gamePollingThread.close();
		// A Thread that has run cannot be started again, so dropping both lets the next
		// setParameterGenerator build new ones.
		userPollingThread           = null;
		gamePollingThread           = null;

		this.running = false;
	}

	@Override
	final public boolean isRunning() {
		return this.running;
	}

}
