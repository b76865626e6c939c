/*
 * Checked exception that carries only a message, thrown by ParsedResponse.parse when Gson rejects
 * the reply.
 */
package com.pelverix.android.network;

/**
 * Thrown when a reply does not fit the model it is parsed into.
 */
public final class ResponseParseException extends Exception {

   public ResponseParseException(String message) {
      super(message);
   }
}
