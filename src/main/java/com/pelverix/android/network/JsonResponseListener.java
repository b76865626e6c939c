/*
 * Handles a successful JSON response from Volley. It logs the url and body and schedules the
 * task's success callback on the UI thread. It then puts back the http.keepAlive system property
 * value saved before the request was sent.
 */
package com.pelverix.android.network;

import bolts.Task;
import com.android.volley.Response;
import com.pelverix.android.open.NPLog;

import org.json.JSONObject;

final class JsonResponseListener implements Response.Listener<JSONObject> {
   final WebServiceProvider webServiceProvider;
   private final String url;
   private final RequestTask task;
   private final String keepAlive;
   
   JsonResponseListener(WebServiceProvider webServiceProvider, String url, RequestTask task, String keepAlive) {
      this.webServiceProvider = webServiceProvider;
      this.url = url;
      this.task = task;
      this.keepAlive = keepAlive;
   }
   
   @Override
   public void onResponse(JSONObject json) {
      NPLog.i((new StringBuilder("NPWebServiceProvider - success response from url: ")).append(url).append(" with ").append(json.toString()).toString());
      Task.call(new SuccessCallable(webServiceProvider, task, new ParsedResponse(json)), Task.UI_THREAD_EXECUTOR);
      // Restores the value that sendRequest read before forcing the property to "false"; the error
      // listener does the same on failure.
      System.setProperty("http.keepAlive", keepAlive);
   }
}
