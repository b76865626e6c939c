/*
 * Wraps a reply's JSONObject as an ApiResponse. parse turns the object back into text for Gson,
 * parseOrNull logs a mismatch and returns null, and the getters read keys through org.json with
 * defaults. Every method tolerates a null object, which is what an empty multipart reply produces.
 */
package com.pelverix.android.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelverix.android.open.NPLog;

import org.json.JSONObject;

/**
 * An ApiResponse over the reply's JSON object. A multipart reply may have no body, so json may be
 * null.
 */
final class ParsedResponse implements ApiResponse {
   private final JSONObject json;
   
   ParsedResponse(JSONObject json) {
      this.json = json;
   }
   
   @Override
   public <T> T parse(Class<T> type) throws ResponseParseException {
      if (json == null) {
         return null;
      }
      try {
         // A new Gson is made per call, and it is given the JSON as text because Gson does not
         // read org.json objects.
         return new Gson().fromJson(json.toString(), type);
      } catch (JsonParseException e) {
         throw new ResponseParseException("Failed to parse the response as " + type.getSimpleName() + ": " + e.getMessage());
      }
   }
   
   @Override
   public <T> T parseOrNull(Class<T> type) {
      try {
         return parse(type);
      } catch (ResponseParseException e) {
         NPLog.e(e.getMessage());
         return null;
      }
   }
   
   @Override
   public int getInt(String key, int defaultValue) {
      return (json == null) ? defaultValue : json.optInt(key, defaultValue);
   }
   
   @Override
   public String getString(String key, String defaultValue) {
      // isNull is checked first because optString would turn a JSON null into the text "null".
      return (json == null || json.isNull(key)) ? defaultValue : json.optString(key, defaultValue);
   }
}
