/*
 * Process-wide client for a remote HTTP API. Each public method packs its inputs into an arguments
 * map and a url under ApiConstants.getBaseUrl(), then hands them to sendRequest or, for file
 * uploads, sendUploadRequest. These check connectivity, fetch the advertising id through
 * AdIdCallable, and queue a Volley request. Its body joins the fixed sections built once in the
 * constructor with the arguments and session data. Results return through the response listeners
 * and SuccessCallable, failures through notifyFailure and FailureCallable, both on the UI thread.
 * initialize must run before getInstance, which otherwise returns null.
 */
package com.pelverix.android.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import bolts.Task;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelverix.android.common.NPAdObjectType;
import com.pelverix.android.common.ApiConstants;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.DeviceInfo;
import com.pelverix.android.common.util.DateFormatter;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.leaderboard.Leaderboard.LeaderboardSection;
import com.pelverix.android.leaderboard.Leaderboard.TimeRange;
import com.pelverix.android.gamestream.FetchTrigger;
import com.pelverix.android.gamestream.TimeWindow;
import com.pelverix.android.open.NPLog;

import java.io.File;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class WebServiceProvider {
   /**
    * Set once by initialize and never replaced; holds null until then.
    */
   private static WebServiceProvider instance = null;
   
   /**
    * Per-attempt timeout in milliseconds for JSON requests, passed to DefaultRetryPolicy; uploads
    * use uploadTimeoutMs instead.
    */
   private static int requestTimeoutMs = 15000;
   private static int uploadTimeoutMs = 20000;
   
   /**
    * Overwritten by the constructor's permission check; validateConnection tests it first, so a
    * missing INTERNET permission fails every request before anything is queued.
    */
   private boolean hasInternetPermission = true;
   /**
    * Without ACCESS_NETWORK_STATE the connectivity check is skipped and the network is assumed to
    * be up.
    */
   private final boolean hasNetworkStatePermission;
   
   private final Context context;
   /**
    * One Volley queue per instance; both send paths add to it.
    */
   private final RequestQueue requestQueue;
   
   /**
    * The fixed top-level sections are filled once in the constructor. Every request starts from a
    * shallow copy of this map, so the inner maps are shared: values a request writes into device,
    * such as deviceId, end up here too (googleAdId goes into a copy of ads).
    */
   final Map<String, Map<String, Object>> requestParams = new HashMap<String, Map<String, Object>>();
   
   /**
    * Later calls are ignored, so the first Context passed is the one kept for the queue and the
    * advertising id lookup.
    */
   public static void initialize(Context context) {
      if (instance != null) {
         return;
      }
      instance = new WebServiceProvider(context);
   }
   
   /**
    * The result is null until initialize has run, and the warning is logged on each such call.
    */
   public static WebServiceProvider getInstance() {
      if (instance == null) {
         NPLog.warnToConsoleInAnyCase("Tried to access " + WebServiceProvider.class.getSimpleName() + " without initialize it first");
      }
      return instance;
   }
   
   /**
    * Returns the top-level sections a request body would carry, plus "session" when a session is
    * active, but without "arguments" or googleAdId. The outer map is new, while the device, sdk,
    * app and ads maps are the shared ones.
    */
   public final Map<String, Map<String, Object>> buildParams() {
      final Map<String, Map<String, Object>> requestMap = new HashMap<String, Map<String, Object>>(requestParams);
      addSessionInfo(requestMap);
      return requestMap;
   }
   
   /**
    * Permissions are read once here, so a permission granted later is not seen by this instance.
    */
   private WebServiceProvider(Context context) {
      PackageManager packageManager = context.getPackageManager();
      this.hasInternetPermission = (packageManager.checkPermission(Manifest.permission.INTERNET, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
      // Stored even without ACCESS_NETWORK_STATE; hasActiveNetwork uses it only when that
      // permission is held.
      this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      
      this.context = context;
      this.requestQueue = Volley.newRequestQueue(this.context);
      this.hasNetworkStatePermission = packageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
      // Create the parameters request
      DeviceInfo deviceInfo = DeviceInfo.getInstance();
      
      // All four sections are created before any value is written, since the put calls below and
      // addSessionInfo look them up with get and expect them to be non-null.
      requestParams.put("device", new HashMap<String, Object>());
      requestParams.put("sdk", new HashMap<String, Object>());
      requestParams.put("app", new HashMap<String, Object>());
      requestParams.put("ads", new HashMap<String, Object>());
      
      requestParams.get("device").put("platform", DeviceInfo.getPlatform());
      final String locale = deviceInfo.getLocale();
      if (!TextUtils.isEmpty(locale)) {
         requestParams.get("device").put("locale", locale);
      }
      
      requestParams.get("sdk").put("build", deviceInfo.getBuild());
      requestParams.get("sdk").put("sdkType", DeviceInfo.getSdkType());
      requestParams.get("sdk").put("pluginType", deviceInfo.getPluginType());
      
      // apiToken is "salt/" followed by the lowercase hex SHA-1 of the API secret concatenated
      // with the salt. The salt is a random 36-character UUID and SHA-1 gives 20 bytes, or 40 hex
      // digits, so the token is 36 + 1 + 40 = 77 characters. It is computed once per instance, so
      // every request from this process carries the same token.
      String apiKey = null;
      String salt = UUID.randomUUID().toString();
      try {
         StringBuilder saltHash = new StringBuilder((new StringBuilder(String.valueOf(salt))).append("/").toString());
         String hashable = (new StringBuilder(String.valueOf(deviceInfo.getApiSecret()))).append(salt).toString();
         MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
         mDigest.reset();
         mDigest.update(hashable.getBytes("UTF-8"));
         apiKey = saltHash.append(toHex(mDigest.digest())).toString();
      } catch (Exception e) {
         NPLog.e("ailed to encrypt api key");
      }

      if (!TextUtils.isEmpty(apiKey)) {
         requestParams.get("app").put("apiToken", apiKey);
      }
      
      // Each optional field here and below is added only when non-empty, so a missing value leaves
      // its key out of the JSON instead of sending null or an empty string.
      final String version = deviceInfo.getVersion();
      if (!TextUtils.isEmpty(version)) {
         requestParams.get("app").put("version", version);
      }

      final String appId = deviceInfo.getIdentifier();
      if (!TextUtils.isEmpty(appId)) {
         requestParams.get("app").put("identifier", appId);
      }
      
      final String storeType = deviceInfo.getStore();
      if (!TextUtils.isEmpty(storeType)) {
         requestParams.get("app").put("store", storeType);
      }
      
      final String carrierName = deviceInfo.getCarrierName();
      if (!TextUtils.isEmpty(carrierName)) {
         requestParams.get("ads").put("carrierName", carrierName);
      }
    
      final String mcc = deviceInfo.getMobileCountryCode();
      if (!TextUtils.isEmpty(mcc)) {
         requestParams.get("ads").put("mobileCountryCode", mcc);
      }
  
      final String mnc = deviceInfo.getMobileNetworkCode();
      if (!TextUtils.isEmpty(mnc)) {
         requestParams.get("ads").put("mobileNetworkCode", mnc);
      }
   }
   
   /**
    * Collects hardware and identity properties of the device and sends them as the arguments of
    * device/awake. Empty strings are left out, while the three pixel values and the API level are
    * always present.
    */
   public final void sendDeviceAwake(ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      final Map<String, Object> propertiesMap = new HashMap<String, Object>();
      final DeviceInfo deviceInfo = DeviceInfo.getInstance();
      
      final String deviceModel = deviceInfo.getModel();
      if (!TextUtils.isEmpty(deviceModel)) {
         propertiesMap.put("model", deviceModel);
      }
      
      final String deviceManufacturer = deviceInfo.getManufacturer();
      if (!TextUtils.isEmpty(deviceManufacturer)) {
         propertiesMap.put("manufacturer", deviceManufacturer);
      }
      
      propertiesMap.put("pixelDensity", deviceInfo.getPixelDensity());
      propertiesMap.put("pixelWidth", deviceInfo.getPixelWidth());
      propertiesMap.put("pixelHeight", deviceInfo.getPixelHeight());
      
      final String osVersion = deviceInfo.getOsVersion();
      if (!TextUtils.isEmpty(osVersion)) {
         propertiesMap.put("osVersion", osVersion);
      }
      
      final String macAddress = deviceInfo.getMacAddress();
      if (!TextUtils.isEmpty(macAddress)) {
    	  propertiesMap.put("macAddress", macAddress);
      }
      
      propertiesMap.put("androidApiLevel", ApiConstants.API_LEVEL);
      
      final String androidId = deviceInfo.getAndroidId();
      if (!TextUtils.isEmpty(androidId)) {
         propertiesMap.put("androidId", androidId);
      }
      
      final String serialId = deviceInfo.getSerialId();
      if (!TextUtils.isEmpty(serialId)) {
         propertiesMap.put("serialId", serialId);
      }
      
      final String simNumber = deviceInfo.getSimNumber();
      if (!TextUtils.isEmpty(simNumber)) {
         propertiesMap.put("simNumber", simNumber);
      }
      
      // Send the request
      final String url = ApiConstants.getBaseUrl() + "device/awake";
      sendRequest(url, propertiesMap, callback);
   }
   
   /**
    * Sends no arguments, so the body holds only the shared sections, the ad id if any and, when
    * active, the session.
    */
   public final void registerUser(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "user/register";
      sendRequest(url, null, callback);
   }
   
   /**
    * The returned task is the one whose cancellation the send path, SuccessCallable and
    * FailureCallable all check.
    */
   public final RequestTask fetchUserSettings(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "user/settings";
      return sendRequest(url, null, callback);
   }
   
   public final RequestTask searchUsers(String query, ResponseCallback callback) {
      Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("query", query);
      
      final String url = ApiConstants.getBaseUrl() + "user/search";
      return sendRequest(url, arguments, callback);
   }
   
   /**
    * flagReason is sent as a JSON number.
    */
   public final void flagUser(String flaggedPlayerId, int flagReason, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("flagUserId", flaggedPlayerId);
      arguments.put("flagReason", flagReason);
      
      final String url = ApiConstants.getBaseUrl() + "user/flag";
      sendRequest(url, arguments, callback);
   }
   
   /**
    * A null tournamentId never reaches the network. The returned task is failed at once through
    * notifyFailure with no response, which calls onFailure, not onAuthorizationFailure, on the UI
    * thread.
    */
   public final RequestTask connectToRoom(Integer tournamentId, ResponseCallback callback) {
      if (tournamentId == null) {
         Exception e = new Exception("Could not connect to room - missing arguments");
         NPLog.e(e.getMessage());
         final RequestTask task = new RequestTask(callback);
         notifyFailure(task, e, null);
         return task;
      }
      
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("tournamentId", tournamentId);
      
      final String url = ApiConstants.getBaseUrl() + "multiplayer/connect";
      return sendRequest(url, arguments, callback);
   }
   
   /**
    * Both ids must be non-null; either one missing fails the task the same way as connectToRoom.
    * Otherwise the same multiplayer/connect endpoint is used with matchId added.
    */
   public final RequestTask connectToMatch(Integer matchId, Integer tournamentId, ResponseCallback callback) {
      if (matchId == null || tournamentId == null) {
         Exception e = new Exception("Could not connect to match - missing arguments");
         NPLog.e(e.getMessage());
         final RequestTask task = new RequestTask(callback);
         notifyFailure(task, e, null);
         return task;
      }
      
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("matchId", matchId);
      arguments.put("tournamentId", tournamentId);
      
      final String url = ApiConstants.getBaseUrl() + "multiplayer/connect";
      return sendRequest(url, arguments, callback);
   }
   
   public final void listAvatars(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "user/list-avatars";
      sendRequest(url, null, callback);
   }
   
   /**
    * With customAvatarImage the request becomes a multipart upload carrying the file under the
    * entry name "customAvatar"; otherwise it is a plain JSON request.
    */
   public final void updateUser(String name, String motto, Date birthday, int gender, String city,
         String countryCode, File customAvatarImage, String nextpeerAvatarId, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("name", name);
      arguments.put("motto", motto);
      // birthday is formatted by DateFormatter and left out when null.
      if (birthday != null) {
         arguments.put("birthday", DateFormatter.format(birthday));
      }
      arguments.put("gender", gender);
      // An empty or null city is sent as "" so the key is always present.
      if (TextUtils.isEmpty(city)) {
         arguments.put("city", "");
      } else {
         arguments.put("city", city);
      }
      arguments.put("countryCode", countryCode);
      
      if (!TextUtils.isEmpty(nextpeerAvatarId)) {
         arguments.put("nextpeerAvatarId", nextpeerAvatarId);
      }
      
      final String url = ApiConstants.getBaseUrl() + "user/update";
      if (customAvatarImage != null) {
         sendUploadRequest(url, customAvatarImage, "customAvatar", arguments, callback);
      } else {
         sendRequest(url, arguments, callback);
      }
   }
   
   public final RequestTask fetchCurrentUser(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "user/me";
      return sendRequest(url, null, callback);
   }
   
   public final void queryUser(String queryUserId, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("queryUserId", queryUserId);
      
      final String url = ApiConstants.getBaseUrl() + "user/query";
      sendRequest(url, arguments, callback);
   }
   
   /**
    * fetchTrigger and timeWindow are sent as their getValue() results under fetchMode and section;
    * position is added only for a non-empty from.
    */
   public final void fetchStream(FetchTrigger fetchTrigger, TimeWindow timeWindow, String from, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("fetchMode", fetchTrigger.getValue());
      arguments.put("section", timeWindow.getValue());
      if (!TextUtils.isEmpty(from)) {
         arguments.put("position", from);
      }
      
      final String url = ApiConstants.getBaseUrl() + "stream/fetch";
      sendRequest(url, arguments, callback);
   }
   
   /**
    * Same arguments as fetchStream, sent to stream/me.
    */
   public final void fetchOwnStream(FetchTrigger fetchTrigger, TimeWindow timeWindow, String from, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("fetchMode", fetchTrigger.getValue());
      arguments.put("section", timeWindow.getValue());
      if (!TextUtils.isEmpty(from)) {
         arguments.put("position", from);
      }
      
      final String url = ApiConstants.getBaseUrl() + "stream/me";
      sendRequest(url, arguments, callback);
   }
   
   /**
    * Same arguments as fetchStream plus queryUserId, sent to stream/user.
    */
   public final void fetchUserStream(String userId, FetchTrigger fetchTrigger, TimeWindow timeWindow, String from, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("queryUserId", userId);
      arguments.put("fetchMode", fetchTrigger.getValue());
      arguments.put("section", timeWindow.getValue());
      if (!TextUtils.isEmpty(from)) {
         arguments.put("position", from);
      }
      
      final String url = ApiConstants.getBaseUrl() + "stream/user";
      sendRequest(url, arguments, callback);
   }
   
   /**
    * With empty text, arguments stays null and the body has no "arguments" key. With a screenshot,
    * the file is uploaded under "screenshot". A post with neither text nor screenshot is still
    * sent.
    */
   public final void addPost(String text, File screenshot, ResponseCallback callback) {
      Map<String, Object> arguments = null;
      if (!TextUtils.isEmpty(text)) {
         arguments = new HashMap<String, Object>();
         arguments.put("text", text);
      }
      
      final String url = ApiConstants.getBaseUrl() + "stream/post/add";
      if (screenshot != null) {
         sendUploadRequest(url, screenshot, "screenshot", arguments, callback);
      } else {
         sendRequest(url, arguments, callback);
      }
   }
   
   public final void likePost(String postId, boolean isLiked, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      // isLiked goes out as 1 or 0 rather than as a JSON boolean.
      arguments.put("isLiked", (isLiked ? 1 : 0));
      arguments.put("postId", postId);
      
      final String url = ApiConstants.getBaseUrl() + "stream/post/like";
      sendRequest(url, arguments, callback);
   }
   
   public final void fetchInstallDetails(NPAdObjectType objectType, String objectId, ResponseCallback callback) {
	   final Map<String, Object> arguments = new HashMap<String, Object>();
	   arguments.put("objectType", objectType.getValue());
	   arguments.put("objectId", objectId);

	   final String url = ApiConstants.getBaseUrl() + "ads/get-install-details";
	   sendRequest(url, arguments, callback);
   }
   
   public final void addBuddy(String buddyUserId, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      // An empty buddyUserId still sends the request, with "arguments" as an empty object rather
      // than absent, unlike addPost, which passes null.
      if (!TextUtils.isEmpty(buddyUserId)) {
         arguments.put("buddyUserId", buddyUserId);
      }
      final String url = ApiConstants.getBaseUrl() + "buddy/add";
      sendRequest(url, arguments, callback);
   }
   
   public final void approveBuddy(String buddyUserId, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      if (!TextUtils.isEmpty(buddyUserId)) {
         arguments.put("buddyUserId", buddyUserId);
      }
      
      final String url = ApiConstants.getBaseUrl() + "buddy/approve";
      sendRequest(url, arguments, callback);
   }
   
   public final void removeBuddy(String buddyUserId, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      if (!TextUtils.isEmpty(buddyUserId)) {
         arguments.put("buddyUserId", buddyUserId);
      }
      
      final String url = ApiConstants.getBaseUrl() + "buddy/remove";
      sendRequest(url, arguments, callback);
   }
   
   public final void listBuddies(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "buddy/list-buddies";
      sendRequest(url, null, callback);
   }
   
   public final void listUserBuddies(String queryUserId, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      if (!TextUtils.isEmpty(queryUserId)) {
         arguments.put("queryUserId", queryUserId);
      }
      
      final String url = ApiConstants.getBaseUrl() + "buddy/list-buddies-user";
      sendRequest(url, arguments, callback);
   }
   
   public final void listIncomingRequests(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "buddy/list-incoming-requests";
      sendRequest(url, null, callback);
   }
   
   public final void listSentRequests(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "buddy/list-sent-requests";
      sendRequest(url, null, callback);
   }
   
   /**
    * email and password go into the arguments section; sendRequest logs only the url, not the
    * body.
    */
   public final void signIn(String email, String password, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("email", email);
      arguments.put("password", password);
      final String url = ApiConstants.getBaseUrl() + "login/signin";
      sendRequest(url, arguments, callback);
   }
   
   public final void signUp(String email, String password, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("email", email);
      arguments.put("password", password);
      
      final String url = ApiConstants.getBaseUrl() + "login/signup";
      sendRequest(url, arguments, callback);
   }
   
   public final void signOut(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "login/signout";
      sendRequest(url, null, callback);
   }
   
   public final void requestPasswordReset(String email, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("email", email);
      
      final String url = ApiConstants.getBaseUrl() + "login/reset";
      sendRequest(url, arguments, callback);
   }
   
   /**
    * cacheTime and language are passed through unchecked, and the debug log prints both.
    */
   public final void fetchClientStrings(String cacheTime, String language, ResponseCallback callback) {
      NPLog.d((new StringBuilder("getClientStrings. cacheTime: ")).append(cacheTime).append(", language: ").append(language).toString());
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("cacheTime", cacheTime);
      arguments.put("lang", language);
      
      final String url = ApiConstants.getBaseUrl() + "misc/get-client-strings";
      sendRequest(url, arguments, callback);
   }
   
   public final void fetchCities(String countryCode, String cityPrefix, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("countryCode", countryCode);
      arguments.put("cityPrefix", cityPrefix);
      
      final String url = ApiConstants.getBaseUrl() + "misc/get-city";
      sendRequest(url, arguments, callback);
   }
   
   /**
    * Enum arguments are sent as their getValue() results; amount is sent unchanged, with no range
    * check.
    */
   public final RequestTask fetchLeaderboard(int tournamentId, TimeRange timeRange, LeaderboardSection section, int amount, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("tournamentId", tournamentId);
      arguments.put("timeRange", timeRange.getValue());
      arguments.put("section", section.getValue());
      arguments.put("amount", amount);
      
      final String url = ApiConstants.getBaseUrl() + "leaderboard/fetch";
      return sendRequest(url, arguments, callback);
   }
   
   // MARK: Match making
   
   public final void createMatch(List<String> buddiesIds, int tournamentId, ResponseCallback callback) {
      // The list of buddy ids is placed under invitees as given.
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("invitees", buddiesIds);
      arguments.put("tournamentId", tournamentId);
      
      final String url = ApiConstants.getBaseUrl() + "match/create";
      sendRequest(url, arguments, callback);
   }
   
   public final void joinRandomMatch(int tournamentId, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("tournamentId", tournamentId);
      
      final String url = ApiConstants.getBaseUrl() + "match/random";
      sendRequest(url, arguments, callback);
   }
   
   public final void archiveMatch(int matchId, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      arguments.put("matchId", matchId);
      
      final String url = ApiConstants.getBaseUrl() + "match/archive";
      sendRequest(url, arguments, callback);
   }
   
   public final void fetchMatches(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "match/fetch";
      sendRequest(url, null, callback);
   }
   
   public final void reportScreenshotFailure(String openGLVersion, String openGLVendor, String openGLRenderer, String openGLExtensions, String errorMessage, ResponseCallback callback) {
      final Map<String, Object> arguments = new HashMap<String, Object>();
      
      final DeviceInfo deviceInfo = DeviceInfo.getInstance();
      String model = deviceInfo.getModel();
      // A missing model or osVersion is reported as "[UNKNOWN]" rather than left out, so the
      // report always carries both keys.
      if (TextUtils.isEmpty(model)) {
         model = "[UNKNOWN]";
      }
      arguments.put("model", model);
      
      String osVersion = deviceInfo.getOsVersion();
      if (TextUtils.isEmpty(osVersion)) {
         osVersion = "[UNKNOWN]";
      }
      arguments.put("osVersion", osVersion);
      arguments.put("pixelDensity", deviceInfo.getPixelDensity());
      arguments.put("pixelWidth", deviceInfo.getPixelWidth());
      arguments.put("pixelHeight", deviceInfo.getPixelHeight());
      
      arguments.put("androidApiLevel", ApiConstants.API_LEVEL);
      
      // The OpenGL strings and error message are added as passed, without the empty checks used
      // elsewhere.
      arguments.put("openGLVersion", openGLVersion);
      arguments.put("openGLVendor", openGLVendor);
      arguments.put("openGLRenderer", openGLRenderer);
      arguments.put("openGLExtensions", openGLExtensions);
      
      arguments.put("errorMessage", errorMessage);
      
      final String url = ApiConstants.getBaseUrl() + "log/failed-screenshot";
      sendRequest(url, arguments, callback);
   }
   
   public final void logLaunch(ResponseCallback callback) {
      final String url = ApiConstants.getBaseUrl() + "log/launch-nextpeer";
      final Map<String, Object> arguments = new HashMap<String, Object>();
      
      // screen is sent as the string "0", not as a number.
      arguments.put("screen", "0");
      
      sendRequest(url, arguments, callback);
   }
   
   /**
    * Shared send path for JSON requests. The task is created first and returned at once, but the
    * request is built only after the advertising id lookup calls back. The caller may therefore
    * cancel before anything is queued. If the connection check fails, the task fails immediately.
    */
   private RequestTask sendRequest(final String url, final Map<String, Object> arguments, final ResponseCallback callback) {
      final RequestTask task = new RequestTask(callback);
      
      Exception e = validateConnection();
      if (e == null) {
         fetchAdIdAndSend(arguments, new JsonResponseCallback() {
            
            @Override
            public void onResponse(JSONObject json) {
               // A task cancelled while the advertising id was being fetched is dropped here,
               // without sending and without any callback.
               if (!task.isCancelled()) {
                  // The request body carries credentials and tokens, so only the url is logged
                  NPLog.i((new StringBuilder("NPWebServiceProvider - sending request to url: ")).append(url).toString());
                  // Saves the current http.keepAlive, "true" when unset, then turns it off for
                  // this request; both the success listener and the error listener below restore
                  // the saved value.
                  final String keepAlive = System.getProperty("http.keepAlive", "true");
                  System.setProperty("http.keepAlive", "false");
                  // json is non-null here, so Volley's JsonObjectRequest sends it as a POST body.
                  JsonObjectRequest request = new JsonObjectRequest(url, json, new JsonResponseListener(WebServiceProvider.this, url, task, keepAlive), new Response.ErrorListener() {
                     @Override
                     public void onErrorResponse(VolleyError err) {
                        // A VolleyError carries networkResponse only when the server answered, as
                        // with a 401. Timeouts and connection errors give null, so notifyFailure
                        // has no body to parse and the log shows "Unknown" as the code.
                        if (err != null) {
                           NetworkResponse networkResponse = err.networkResponse;
                           NPLog.e((new StringBuilder("NPWebServiceProvider - failed - error code ")).append(networkResponse != null ? networkResponse.statusCode : "Unknown").append(" with error: ").append(err.toString()).toString());
                           notifyFailure(task, err, networkResponse);
                        } else {
                           Exception e = new Exception("Http request failed - No specific error");
                           NPLog.e(e.getMessage());
                           notifyFailure(task, e, null);
                        }
                        System.setProperty("http.keepAlive", keepAlive);
                     }
                  });
                  // DefaultRetryPolicy with one retry and multiplier 1.0: the first attempt waits
                  // 15000 ms and, on timeout, the retry waits 30000 ms, since the timeout grows by
                  // itself times the multiplier.
                  request.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0f));
                  requestQueue.add(request);
                  // The task keeps the queued request after it has been added.
                  task.setRequest(request);
               }
            }
         });
      } else {
         NPLog.e(e.getMessage());
         notifyFailure(task, e, null);
      }
      return task;
   }
   
   /**
    * Same flow as sendRequest, except that the JSON body is passed to MultipartJsonRequest as a
    * string together with the file under uploadEntryName, and uploadTimeoutMs applies.
    */
   private RequestTask sendUploadRequest(final String url, final File fileToUpload, final String uploadEntryName, final Map<String, Object> arguments, final ResponseCallback callback) {
      final RequestTask task = new RequestTask(callback);
      
      Exception e = validateConnection();
      if (e == null) {
         fetchAdIdAndSend(arguments, new JsonResponseCallback() {
            
            @Override
            public void onResponse(JSONObject json) {
               if (!task.isCancelled()) {
                  // The request body carries credentials and tokens, so only the url is logged
                  NPLog.i((new StringBuilder("NPWebServiceProvider - sending request to url: ")).append(url).toString());
                  final String keepAlive = System.getProperty("http.keepAlive", "true");
                  System.setProperty("http.keepAlive", "false");
                  MultipartJsonRequest request = new MultipartJsonRequest(url, fileToUpload, uploadEntryName, json.toString(), new MultipartResponseListener(WebServiceProvider.this, url, task, keepAlive), new Response.ErrorListener() {
                     @Override
                     public void onErrorResponse(VolleyError err) {
                        if (err != null) {
                           NetworkResponse networkResponse = err.networkResponse;
                           NPLog.e((new StringBuilder("NPWebServiceProvider - failed - error code ")).append(networkResponse != null ? networkResponse.statusCode : "Unknown").append(" with error: ").append(err.toString()).toString());
                           notifyFailure(task, err, networkResponse);
                        } else {
                           Exception e = new Exception("Http request failed - No specific error");
                           NPLog.e(e.getMessage());
                           notifyFailure(task, e, null);
                        }
                        System.setProperty("http.keepAlive", keepAlive);                       
                     }
                  });
                  // Same retry rule as sendRequest but starting from 20000 ms, so a retry waits
                  // 40000 ms.
                  request.setRetryPolicy(new DefaultRetryPolicy(uploadTimeoutMs, 1, 1.0f));
                  requestQueue.add(request);
                  task.setRequest(request);
               }
            }
         });
      } else {
         NPLog.e(e.getMessage());
         notifyFailure(task, e, null);
      }
      return task;
   }
   
   /**
    * Returns the error to report, or null when a request may go out; the permission check comes
    * first, so a missing permission is reported even when offline.
    */
   private Exception validateConnection() {
      if (!hasInternetPermission) {
         return new Exception("Nextpeer requires internet connection. Your AndroidManifest.xml file should include 'android.permission.INTERNET' permission");
      }
      
      if (!hasActiveNetwork()) {
         return new Exception("Nextpeer requires internet connection. It seems that there is no active connection available.");
      }
      
      return null;
   }
   
   /**
    * Set by the constructor and read only by hasActiveNetwork.
    */
   private ConnectivityManager connectivityManager = null;
   
   /**
    * Returns false only when the permission is held, the query succeeds and no network reports
    * isConnected; an empty network list also gives false.
    */
   private boolean hasActiveNetwork() {
      if (!hasNetworkStatePermission) {
         return true;
      }
      
      // Give the benefit of the doubt upon any failure
      try {
         for (NetworkInfo networkInfo: connectivityManager.getAllNetworkInfo()) {
            if (networkInfo.isConnected()) {
               return true;
            }
         }
      } catch (Exception e) {
         NPLog.e("Failed to check the network state upon web request with an error: " + e);
         return true;
      }
      
      return false;
   }
   
   /**
    * Parses a server error body for "message" and "errorCode" and posts a FailureCallable to the
    * UI thread. statusCode is set only after both fields are read. A body that is not JSON, or
    * whose errorCode is not an int, therefore leaves it null, and the failure goes to onFailure
    * even for a 401. In the second case message may still be set.
    */
   void notifyFailure(RequestTask task, Throwable error, NetworkResponse networkResponse) {
      String message = null;       
      Integer statusCode = null;       
      Integer internalApiCode = null;
      
      if (networkResponse != null && networkResponse.data != null) {
         try {
            // The bytes are decoded with the platform default charset.
            final String rawJson = new String(networkResponse.data);
            final JSONTokener jsonTokener = new JSONTokener(rawJson);
            final JSONObject jsonResponse = new JSONObject(jsonTokener);
            
            if (!jsonResponse.isNull("message")) {
               message = jsonResponse.getString("message");
            }
            if (!jsonResponse.isNull("errorCode")) {
               internalApiCode = jsonResponse.getInt("errorCode");
            }
            
            statusCode = networkResponse.statusCode;
         } catch (Exception e) {
            // Do nothing - no message
         }
      }
      // Posted even for a cancelled task; FailureCallable checks cancellation itself.
      Task.call(new FailureCallable(WebServiceProvider.this, task, statusCode, error, message, internalApiCode), Task.UI_THREAD_EXECUTOR);
   }
   
   /**
    * Receives the finished request body; AdIdCallable calls it once the body is built, and both
    * send paths implement it to queue the request.
    */
   interface JsonResponseCallback {
      void onResponse(JSONObject json);
   }
   
   /**
    * AdIdCallable builds the body when AdIdProvider reports; an empty id means no googleAdId is
    * sent.
    */
   private void fetchAdIdAndSend(final Map<String, Object> arguments, final JsonResponseCallback callback) {
      // Augment request with advertising ID
      AdIdProvider.fetch(WebServiceProvider.this.context, new AdIdCallable(WebServiceProvider.this, arguments, callback));
   }
   
   /**
    * Expects a map with a "device" section, as every copy of requestParams has. The session
    * section is a new map put on the given outer map only, and only while SessionManager reports
    * an active session. It holds userId and sessionToken when they are non-empty.
    */
   static void addSessionInfo(Map<String, Map<String, Object>> requestParams) {
      String deviceId = ClientConfig.getInstance().getDeviceId();
      if (!TextUtils.isEmpty(deviceId)) {
         requestParams.get("device").put("deviceId", deviceId);
      }
      
      if (SessionManager.getInstance().isActive()) {
         requestParams.put("session", new HashMap<String, Object>());
         String userId = ClientConfig.getInstance().getUserId();
         if (!TextUtils.isEmpty(userId)) {
            requestParams.get("session").put("userId", userId);
         }
         
         String sessionToken = ClientConfig.getInstance().getSessionToken();
         if (!TextUtils.isEmpty(sessionToken)) {
            requestParams.get("session").put("sessionToken", sessionToken);
         }
      }
   }
   
   /**
    * Each byte gives two lowercase hex digits. Formatter treats a negative byte as unsigned, so -1
    * becomes "ff" and 10 becomes "0a", and a 20-byte SHA-1 digest gives 40 characters.
    */
   private static String toHex(byte[] bytes) {
      StringBuilder hex = new StringBuilder();
      
      for (int i = 0; i < bytes.length; ++i) {
         byte b = bytes[i];
         hex.append(String.format("%02x", b));
      }
      
      return hex.toString();
   }
}
