/*
 * Receives the advertising id and turns it into the JSON body of one request. It copies the shared
 * request sections, adds the caller's arguments and, when present, the id, then fills in session
 * data. The result is serialized with Gson and handed to the callback that queues the request.
 */
package com.pelverix.android.network;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
final class AdIdCallable implements AdIdProvider.AdIdListener {
   final WebServiceProvider provider;
   private final Map arguments;
   private final WebServiceProvider.JsonResponseCallback callback;
   
   AdIdCallable(WebServiceProvider webServiceProvider, Map arguments, WebServiceProvider.JsonResponseCallback jsonResponseCallback) {
      provider = webServiceProvider;
      this.arguments = arguments;
      callback = jsonResponseCallback;
   }
   
   @Override
   public void onAdIdReceived(String googleAdId) {
      // Augment to a final copy of the request params
      Map<String, Map<String, Object>> requestMap = new HashMap<String, Map<String, Object>>(provider.requestParams);
      // With null arguments, as registerUser passes, the body has no "arguments" key at all.
      if (this.arguments != null) {
         requestMap.put("arguments", this.arguments);
      }
      if (!TextUtils.isEmpty(googleAdId)) {
         // A copy of the shared ads section, so the id goes with this request only
         requestMap.put("ads", new HashMap<String, Object>(requestMap.get("ads")));
         requestMap.get("ads").put("googleAdId", googleAdId);
      }
      WebServiceProvider.addSessionInfo(requestMap);
      String rawRequestJson = new Gson().toJson(requestMap, (new RequestParamsTypeToken()).getType());
      // Build the request to send
      JSONObject requestJson;
      try {
         requestJson = new JSONObject(rawRequestJson);
      } catch (JSONException e) {
         // On a parse failure the method returns without calling the callback, so no request is
         // queued for this call.
         return;
      }
      this.callback.onResponse(requestJson);
   }
}
