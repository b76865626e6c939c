/*
 * Carries the push polling settings as one value. The constructor sets the request parameters, and
 * the limits and timeouts start at the values below. Only getters are public, so no method changes
 * a field after construction.
 */
package com.pelverix.android.push;

import java.util.Map;

/**
 * What the push service polls with: the request envelope, the failure limit, the retry interval and
 * the timeouts in seconds. Gson keeps it as JSON in the start intent and in the service's
 * preferences.
 */
public final class PushSettings {

    /**
     * Held as the caller passed it, not copied; each outer key maps to its own map of parameter
     * names to values.
     */
    private final Map<String, Map<String, Object>> requestParameters;
    private int maxFailures = 5;
    private int retryIntervalSeconds = 30;
    private int connectTimeoutSeconds = 15;
    private int readTimeoutSeconds = 60;

    public PushSettings(final Map<String, Map<String, Object>> requestParameters) {
        this.requestParameters = requestParameters;
    }

    public Map<String, Map<String, Object>> getRequestParameters() {
        return requestParameters;
    }

    public int getMaxFailures() {
        return maxFailures;
    }

    public int getRetryIntervalSeconds() {
        return retryIntervalSeconds;
    }

    public int getConnectTimeoutSeconds() {
        return connectTimeoutSeconds;
    }

    public int getReadTimeoutSeconds() {
        return readTimeoutSeconds;
    }
}
