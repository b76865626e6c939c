/*
 * Runs on the UI thread to report a failed request to the task's callback, choosing between the
 * authorization callback and the general failure callback.
 */
package com.pelverix.android.network;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

final class FailureCallable implements Callable {
   final WebServiceProvider provider;
   private final RequestTask task;
   private final Throwable throwable;       
   private final String message;
   private final Integer statusCode;
   private final Integer errorCode;
   
   FailureCallable(WebServiceProvider webServiceProvider, RequestTask task, Integer statusCode, Throwable throwable, String message, Integer errorCode) {
      provider = webServiceProvider;
      this.task = task;
      this.statusCode = statusCode;
      this.throwable = throwable;
      this.message = message;
      this.errorCode = errorCode;
   }
   
   @Override
   public Object call() {
      // A cancelled task gets no callback. statusCode is non-null only when notifyFailure parsed a
      // JSON error body, so a 401 whose body is not JSON reaches onFailure. A 401 with
      // {"message":"m","errorCode":7} calls onAuthorizationFailure(throwable, "m", 7).
      if (!task.isCancelled()) {
         if (statusCode != null && statusCode.equals(HttpURLConnection.HTTP_UNAUTHORIZED)) {
            task.getCallback().onAuthorizationFailure(throwable, message, errorCode);
         } else {
            task.getCallback().onFailure(throwable, message, errorCode);
         }
      }
      return null;
   }
}
