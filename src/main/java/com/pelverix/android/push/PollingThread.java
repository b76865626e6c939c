/*
 * Long-polls one URL in a loop. Each pass asks the generator for a JSON body built around a reused
 * argument map and POSTs it. On HTTP 200 it reads "ack" and "messages" from the reply, hands each
 * message's payload object to the callback as a string, and stores the ack so the next body
 * carries it. Other status codes and exceptions go to callback methods or the log, and the loop
 * polls again with no delay. Other threads steer it through close, which ends the loop, and
 * setParameterGenerator; both cancel the in-flight call.
 */
package com.pelverix.android.push;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.PushClient.FetchType;
import com.pelverix.android.push.PushClient.RequestParameterGenerator;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long-polls one URL. Each loop POSTs the generated JSON body and passes every message payload to
 * the callback, until close clears running.
 */
final public class PollingThread extends Thread {

    public interface PollingCallback {
        public void onMessage(final String message);

        public void onAuthorizationFailed();

        public void onServerError(final FetchType fetchType);

        public void onConnectionFailed(IOException e, final FetchType fetchType);

        public void onParseFailed(String response, JSONException e, final FetchType fetchType);

        public void onBadRequest(final FetchType fetchType);

        public void onUnknownErrorCode(final int errorCode, final FetchType fetchType);
    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final PollingCallback _callback;

    private RequestParameterGenerator _requestParameterGenerator;

    private OkHttpClient _httpClient = null;
    /**
     * Volatile so that close and setParameterGenerator, called from other threads, see the call
     * currently executing and can cancel it.
     */
    private volatile Call _currentCall = null;

    private FetchType _requestType;

    private final String _url;

    private volatile boolean running = true;

    public PollingThread(final String url, final OkHttpClient httpClient, final PollingCallback callback, final RequestParameterGenerator requestParameterGenerator, final FetchType requestType) {
        this._httpClient = httpClient;
        this._url = url;
        this._requestParameterGenerator = requestParameterGenerator;
        this._callback = callback;
        this._requestType = requestType;
    }

    /**
     * A null generator keeps the current one. Cancelling the in-flight call makes its execute end
     * with an IOException that run catches and logs, and the loop then builds its next request
     * with the new generator.
     */
    final public void setParameterGenerator(final RequestParameterGenerator requestParameterGenerator) {
        if (requestParameterGenerator != null) {
            this._requestParameterGenerator = requestParameterGenerator;
        }

        // No point to continue
        if (!running) {
            return;
        }

        if (_currentCall != null) {
            _currentCall.cancel();
        }
    }

    final public void close() {
        NPLog.i("Was request to close connection " + this._url);
        if (!running) {
            return;
        }

        running = false;
        if (_currentCall != null) {
            _currentCall.cancel();
        }
    }

    @Override
    final public void run() {
        NPLog.i("Connection started " + this._url);
        // Created once and reused by every pass, so the ack stored from one 200 reply goes out in
        // the next request body.
        final Map<String, Object> arguments = new HashMap<String, Object>();
        String responseBody;

        while (running) {
            responseBody = null;
            NPLog.d("Opening connection " + this._url);

            if (this._requestParameterGenerator == null) {
                NPLog.e("_requestParameterGenerator is null");
            }

            final String jsonString = this._requestParameterGenerator.generate(arguments);

            // Encode the body with the media type's charset, falling back to UTF-8
            MediaType contentType = PollingThread.JSON_MEDIA_TYPE;
            Charset charset = Charset.forName("UTF-8");
            // JSON_MEDIA_TYPE already names utf-8, so charset() is non-null and this branch is
            // skipped; a type with no charset, such as application/json, would become
            // application/json; charset=utf-8.
            if (contentType != null && (charset = contentType.charset()) == null) {
                charset = Charset.forName("UTF-8");
                contentType = MediaType.parse(contentType + "; charset=utf-8");
            }

            final RequestBody requestBody = RequestBody.create(contentType, jsonString.getBytes(charset));
            final Request request = new Request.Builder()
                    .url(this._url)
                    .method("POST", requestBody)
                    .build();

            // Create the _currentCall
            this._currentCall = _httpClient.newCall(request);
            // A close that ran before the assignment did not see this call to cancel it.
            if (!running) {
                break;
            }

            try {
                // Execute the _currentCall
                final Response response = _currentCall.execute();
                final int statusCode = response.code();

                // The body is read in full before the status check, so error replies are drained
                // and closed too, and the text stays available for onParseFailed.
                responseBody = response.body().string();
                response.body().close();

                // 404 and 504 are reported as connection failures, 401 as an authorization failure
                // and 400 as a bad request. Any other code of 500 or more is a server error, so
                // 503 gives onServerError, while 403 or a 3xx gives onUnknownErrorCode.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        this._callback.onConnectionFailed(new IOException("Got page not found "), this._requestType);
                    } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        this._callback.onAuthorizationFailed();
                    } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        this._callback.onBadRequest(this._requestType);
                    } else if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                        this._callback.onConnectionFailed(new IOException("Server timeout"), this._requestType);
                    } else if (statusCode >= 500) {
                        this._callback.onServerError(this._requestType);
                    } else {
                        this._callback.onUnknownErrorCode(statusCode, this._requestType);
                    }

                    // Retries at once with no delay; the argument map still holds the previous
                    // ack.
                    continue;
                }

                // Clearing the ack first means that a reply which fails to parse, for example one
                // with no "ack" field, makes the next request send a null ack instead of the
                // previous one.
                arguments.put("messageAck", null);

                final JSONObject jsonResult = new JSONObject(responseBody);
                final int messageAck = jsonResult.getInt("ack");
                arguments.put("messageAck", messageAck);


                final JSONArray messages = jsonResult.getJSONArray("messages");
                NPLog.d("Got messages: " + messages.length() + " ack: " + messageAck);

                for (int i = 0; i < messages.length(); ++i) {
                    // Each element must be an object holding a "payload" object. A malformed
                    // element throws JSONException after earlier payloads were delivered, so the
                    // rest are skipped while the new ack stays stored.
                    this._callback.onMessage(messages.getJSONObject(i).getJSONObject("payload").toString());
                }
            } catch (final SocketTimeoutException e) {
                // SocketTimeoutException extends InterruptedIOException, so it must be caught
                // before the InterruptedIOException branch below.
                this._currentCall.cancel();

                handleTimeout(e);

            } catch (final JSONException e) {
                this._callback.onParseFailed(responseBody, e, this._requestType);

            } catch (final InterruptedIOException e) {
                this._currentCall.cancel();
                // An InterruptedIOException whose message is exactly "timeout" counts as a listen
                // timeout with no exception to inspect; one caused by a SocketTimeoutException is
                // checked through that cause.
                if (e.getMessage() != null && e.getMessage().compareTo("timeout") == 0) {
                    handleTimeout(null);
                } else if (e.getCause() instanceof SocketTimeoutException) {
                    handleTimeout((SocketTimeoutException) e.getCause());
                } else {
                    NPLog.e("Got unknown io exception" + e);
                }
            } catch (final UnknownHostException e) {
                // UnknownHostException is an IOException, so this branch must come before the
                // general one; unlike the remaining IO errors, it is reported to the callback.
                this._currentCall.cancel();
                this._callback.onConnectionFailed(e, this._requestType);
                NPLog.d("Got UnknownHostException" + e);

            } catch (final IOException e) {
                // Remaining IO errors, including the one raised when the call is cancelled, are
                // only logged before the loop continues or ends.
                this._currentCall.cancel();
                NPLog.d("Got io exception" + e);

            }
        }

        NPLog.i("Connection stopped " + this._url);
        running = false;
    }

    /**
     * Only a timeout whose message starts with "failed to connect" is reported as a connection
     * failure. A null exception, a null message or any other message counts as the end of an idle
     * long poll and is just logged.
     */
    private void handleTimeout(final SocketTimeoutException e) {
        if (e != null && e.getMessage() != null) {
            if (e.getMessage().startsWith("failed to connect")) {
                this._callback.onConnectionFailed(e, this._requestType);
                return;
            }
        }

        NPLog.d("Listen timeout");
    }

}
