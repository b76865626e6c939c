package com.pelverix.android.push;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Stores the given map itself, not a copy.
 */
final public class JsonParameterGenerator implements PushClient.RequestParameterGenerator {

    private Map<String, Map<String, Object>> extraParameters;

    public JsonParameterGenerator(Map<String, Map<String, Object>> extraParameters) {
        this.extraParameters = extraParameters;
    }

    @Override
    final public String generate(final Map<String, Object> params) {
        // Populate params
        extraParameters.put("arguments", params);

        final com.c.a.ak gs = new com.c.a.ak();
        final Type type = new com.c.a.c.aa<Map<String, String>>() {
        }.getType();

        return gs.a(extraParameters, type);
    }
}
