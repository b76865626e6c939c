/*
 * Abstract callback for one web call. Subclasses implement success and failure, and may override
 * onAuthorizationFailure to handle 401 replies separately; otherwise those reach onFailure with
 * the same arguments.
 */
package com.pelverix.android.network;

/**
 * Receives the outcome of one web service call on the UI thread: onSuccess with the reply, or
 * onFailure with the error, the server's message and its API error code (either may be null).
 */
public abstract class ResponseCallback {
   public abstract void onSuccess(ApiResponse response);
   
   public abstract void onFailure(Throwable error, String message, Integer errorCode);
   
   /**
    * Called instead of onFailure when the server answered 401 with an error body. By default it is
    * handled as any other failure.
    */
   public void onAuthorizationFailure(Throwable error, String message, Integer errorCode) {
      onFailure(error, message, errorCode);
   }
}
