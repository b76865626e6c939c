package com.pelverix.android.push;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Stores the given map itself, not a copy. Both polling threads share one generator, so generate
 * is synchronized.
 */
final public class JsonParameterGenerator implements PushClient.RequestParameterGenerator {

    private Map<String, Map<String, Object>> extraParameters;

    public JsonParameterGenerator(Map<String, Map<String, Object>> extraParameters) {
        this.extraParameters = extraParameters;
    }

    @Override
    final public synchronized String generate(final Map<String, Object> params) {
        // Populate params
        extraParameters.put("arguments", params);

        final com.google.gson.Gson gs = new com.google.gson.Gson();
        final Type type = new com.google.gson.reflect.TypeToken<Map<String, Map<String, Object>>>() {
        }.getType();

        return gs.toJson(extraParameters, type);
    }
}
