/*
 * Links a callback to its Volley request so that the caller can cancel it. cancel raises the flag
 * first and then cancels whatever request is attached at that moment.
 */
package com.pelverix.android.network;

import com.android.volley.Request;

/**
 * A call in flight. Once cancelled, its callback gets neither success nor failure.
 */
public final class RequestTask {
   private final ResponseCallback callback;
   private volatile boolean cancelled = false;
   private volatile Request<?> request = null;
   
   RequestTask(ResponseCallback callback) {
      this.callback = callback;
   }
   
   ResponseCallback getCallback() {
      return callback;
   }
   
   void setRequest(Request<?> request) {
      this.request = request;
   }
   
   public boolean isCancelled() {
      return cancelled;
   }
   
   public void cancel() {
      cancelled = true;
      // The request is read once into a local, so a concurrent setRequest cannot change it between
      // the null check and the cancel.
      final Request<?> current = request;
      if (current != null) {
         current.cancel();
      }
   }
}
