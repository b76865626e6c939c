/*
 * Delivers a parsed response to the task's onSuccess callback; the listeners run it through
 * Task.call on the UI thread executor, and a task cancelled meanwhile gets no callback.
 */
package com.pelverix.android.network;

import java.util.concurrent.Callable;

final class SuccessCallable implements Callable {
   final WebServiceProvider webServiceProvider;
   private final RequestTask task;
   private final ApiResponse parsedResponse;
   
   SuccessCallable(WebServiceProvider webServiceProvider, RequestTask task, ApiResponse parsedResponse) {
      this.webServiceProvider = webServiceProvider;
      this.task = task;
      this.parsedResponse = parsedResponse;
   }
   
   @Override
   public Object call() {
      if (!task.isCancelled()) {
         task.getCallback().onSuccess(parsedResponse);
      }
      return null;
   }
}
