/*
 * Captures the nested Map type for Gson, which a plain Class cannot carry after erasure.
 */
package com.pelverix.android.network;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The Gson type of a request body: the sections, each a map of values.
 */
final class RequestParamsTypeToken extends TypeToken<Map<String, Map<String, Object>>> {
   RequestParamsTypeToken() {
   }
}
