package com.pelverix.android.network;

/**
 * A successful reply of the web service, handed to ResponseCallback.onSuccess.
 */
public interface ApiResponse {
   /**
    * Reads the reply into the given Gson model. Returns null when the reply had no body.
    */
   <T> T parse(Class<T> type) throws ResponseParseException;
   
   /**
    * Reads the reply like parse, but logs a reply that does not fit the model and returns null.
    */
   <T> T parseOrNull(Class<T> type);
   
   /**
    * Returns the value under key, or defaultValue when it is missing or not a number.
    */
   int getInt(String key, int defaultValue);
   
   /**
    * Returns the value under key, or defaultValue when it is missing or JSON null.
    */
   String getString(String key, String defaultValue);
}
