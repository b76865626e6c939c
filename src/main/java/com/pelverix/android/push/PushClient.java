package com.pelverix.android.push;

import java.util.Map;

/**
 * DefaultPushClient invokes the listener methods from its polling threads, not from the caller's
 * thread.
 */
public interface PushClient {

    public interface PushListener {
        public void onPushMessageReceived(final String message);

        public void onAuthorizationFailed();

        public void onConnectionFailed(final FetchType requestType);

        public void onRequestFailed(final PushErrorType errorType, final FetchType requestType);
    }

    /**
     * Called to get request arguments to some URL.
     */
    public interface RequestParameterGenerator {
        /**
         * Receives the map the poller reuses between requests, holding "messageAck", and returns
         * the JSON request body.
         */
        public String generate(final Map<String, Object> jsonArgument);
    }

    public enum PushErrorType {
        RESPONSE_PARSE_ERROR, BAD_REQUEST, UNKNOWN_ERROR_CODE, SERVER_ERROR
    }

    /**
     * Set the parameter generator. If the client is already running, the polling threads
     * switch to it and restart their current request; otherwise polling is started.
     */
    public void setParameterGenerator(final RequestParameterGenerator requestParameterGenerator);

    public void stop();

    public boolean isRunning();

    public enum FetchType {
        GAME, USER
    }
}
