/*
 * Handles a successful response to a multipart upload. It logs the url and body, wraps the JSON in
 * a ParsedResponse, runs the success callback on the UI thread and restores http.keepAlive.
 */
package com.pelverix.android.network;

import bolts.Task;
import com.android.volley.Response;
import com.pelverix.android.open.NPLog;

import org.json.JSONObject;

final class MultipartResponseListener implements Response.Listener<JSONObject> {
   final WebServiceProvider webServiceProvider;
   private final String url;
   private final RequestTask task;
   private final String keepAlive;
   
   MultipartResponseListener(WebServiceProvider webServiceProvider, String url, RequestTask task, String keepAlive) {
      this.webServiceProvider = webServiceProvider;
      this.url = url;
      this.task = task;
      this.keepAlive = keepAlive;
   }
   
   @Override
   public void onResponse(JSONObject json) {
      NPLog.i((new StringBuilder("NPWebServiceProvider - success response from url: ")).append(url).append(" with ").append(json).toString());
      Task.call(new SuccessCallable(webServiceProvider, task, new ParsedResponse(json)), Task.UI_THREAD_EXECUTOR);
      // keepAlive holds what sendUploadRequest read before setting the property to "false", so the
      // global setting returns to its earlier state.
      System.setProperty("http.keepAlive", keepAlive);
   }
}
