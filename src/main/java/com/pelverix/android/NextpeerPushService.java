/*
 * Runs an Android service that keeps a push client polling a server and routes each received
 * message to a single registered listener. Callers send START or STOP intents through the static
 * helpers, and onStartCommand hands each action to a background task that calls the synchronized
 * start and stop routines. Settings passed with START are written to private shared preferences,
 * so a later START without settings, or a restart after the network returns, reuses them. The push
 * client reports back through one callback object, which parses messages and counts game and user
 * failures. That object stops the service once either count reaches the configured maximum. A
 * bound client registers its listener through the binder, and unbinding swaps in a no-op listener.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.annotations.SerializedName;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ApiConstants;
import com.pelverix.android.common.utils.NetworkUtils;
import com.pelverix.android.common.utils.ServiceUtils;
import com.pelverix.android.open.NPGsonSerializable;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.DefaultPushClient;
import com.pelverix.android.push.JsonParameterGenerator;
import com.pelverix.android.push.NoOpPushServiceListener;
import com.pelverix.android.push.PushClient;
import com.pelverix.android.push.PushSettings;
import com.pelverix.android.push.messages.NPPushMessageType;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for receiving push messages from Nextpeer.
 *
 */
@SuppressLint("Registered")
public final class NextpeerPushService extends Service
{   
    /**
     * Badge kinds the listener is told to refresh. The serialized names let Gson map "0" to "3"
     * onto the constants, while the push handler uses the int lookup below.
     */
    public enum NPPushServiceBadgeType
    {
        /**
         * Match
         */
        @SerializedName("0") Match,
        
        /**
         * Buddies
         */
        @SerializedName("1") Buddies,
        
        /**
         * Messages
         */
        @SerializedName("2") Messages,
        
        /**
         * More
         */
        @SerializedName("3") More;

        /**
         * Maps the raw ints 0 to 3 to the constants in declaration order. Any other value, such as
         * 4 or -1, returns null, which the Badge branch passes to the listener unchanged.
         */
        public static NPPushServiceBadgeType valueOf(int rawValue)
        {
            switch (rawValue)
            {
            case 0:
                return Match;
            case 1:
                return Buddies;
            case 2:
                return Messages;
            case 3:
                return More;
            }
            return null;
        }
    }
    
    /**
     * Values of a message's "type" field: "0" marks a badge update and "1" a push notification,
     * mapped by Gson through the serialized names.
     */
    private static enum NPPushMessageReceivedType implements NPGsonSerializable
    {
    	/**
    	 * Badge update message
    	 */
        @SerializedName("0") Badge,
        
        /**
         * Push notification message
         */
        @SerializedName("1") PushNotification;
    }
    
    /**
     * Callback for handling received push messages.
     */
    public interface PushServiceListener
    {
    	/**
    	 * Called when the push service receives a new badge update
    	 * @param badgeType tells which badge should be updated
    	 */
    	public void onBadgeReceived(NPPushServiceBadgeType badgeType);
    	
        /**
         * Called when the push service receives a new message
         * 
         * @param context application's context 
         * @param messageType the type of message that was sent
         * @param message message content
         */
        public void onPushRecieved(Context context, NPPushMessageType messageType, String message);
    }
    
    /**
     * Contains actions that can be performed on the service.
     */
    private static enum Action
    {   
        /**
         * Start the push service
         */
        START,
        
        /**
         * Stop the push service
         */
        STOP,
        
        /**
         * Unknown action
         */
        UNKNOWN;
        
        /**
         * Resolves an intent action string. A null name yields null, and a known name such as
         * "STOP" yields its constant. Any other string yields UNKNOWN, because Enum.valueOf throws
         * IllegalArgumentException for names it lacks.
         */
        public static Action getByName(String name)
        {
            Action action = null;
            if (null != name) 
            {
                try 
                {
                    action = Action.valueOf(name);
                }
                catch (IllegalArgumentException e)
                {
                    action = Action.UNKNOWN; 
                }
            }
            return action;
        }
    }

    /**
     * The private preferences file holds the settings of the last START as Gson JSON under the key
     * below. The bundle key carries the same JSON inside a START intent.
     */
    private static final String PREFERENCES_NAME            = "NP_PUSH_SERVICE_PREFERENCES";
    private static final String PREFERENCES_KEY_SETTINGS    = "PREFERENCES_KEY_SETTINGS";
    private static final String BUNDLE_KEY_SETTINGS         = "BUNDLE_KEY_SETTINGS";

    private final IBinder binder = new NPPushServiceBinder();
    /**
     * Settings of the latest successful start; the failure callbacks read the maximum failure
     * count and the retry interval from it.
     */
    private PushSettings settings;
    /**
     * Created on the first start that has settings and kept for the life of this service instance.
     */
    private PushClient pushClient;
    /**
     * Written from the binder and read on the push callback's thread, hence volatile. It stays
     * null until a client registers or a start installs the no-op listener.
     */
    private volatile PushServiceListener listener;
    
    private SharedPreferences preferences;
    
    // request failure tracking
    private volatile int gameFailures;
    /**
     * Counted separately per fetch type; startPushService resets both counters to zero.
     */
    private volatile int userFailures;
     
    /**
     * Receives every outcome of the push client: parsed messages, authorization loss, request
     * errors and connection errors.
     */
    private final PushClient.PushListener pushCallback = new PushClient.PushListener()
    {
        @Override
        public void onPushMessageReceived(String responseText)
        {
            NPLog.d("onPushMessageReceived with details: " + responseText);
            
            // With no listener the message cannot be delivered, so pending data is cleared and the
            // service stops and erases its stored settings.
            if (listener == null)
            {
                NPLog.e("Push service has no listener, ignoring message");
                ServiceUtils.clearPendingData(NextpeerPushService.this);
                stopPushService(true);
                return;
            }
    
            final Gson gson = new Gson();
    
            final TypeToken<Map<String, JsonElement>> typeToken = new TypeToken<Map<String, JsonElement>>() {};
            // The body is read as a map of top-level keys so that each part can be pulled out and
            // converted on its own.
            final Map<String, JsonElement> elementMap = gson.fromJson(responseText, typeToken.getType());
    
            final JsonElement messageTypeElement = elementMap.get("type");
            // A missing "type" key, or one that Gson maps to null, leaves messageType null, and
            // the message is dropped without any callback.
            final NPPushMessageReceivedType messageType = messageTypeElement == null ? null : gson.fromJson(messageTypeElement, NPPushMessageReceivedType.class);
    
            if (messageType != null) 
            {
                switch (messageType) 
                {
                case Badge:
                {
                    final JsonElement badgeTypeElement = elementMap.get("badgeType");
                    // Badge messages must carry an integer "badgeType". For example,
                    // {"type":"0","badgeType":2} reaches the listener as Messages.
                    final int badgeTypeValue = badgeTypeElement.getAsInt();
                    
                    final NPPushServiceBadgeType badgeType = NPPushServiceBadgeType.valueOf(badgeTypeValue);
                    listener.onBadgeReceived(badgeType);
                    break;
                }
    
                // Only PushNotification reaches this branch, since the received-type enum has just
                // two constants.
                default:
                {
                	Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED");
                    final JsonElement pushNotificationElement = elementMap.get("push");
                    // A notification carries its payload in a "push" object that holds an integer
                    // "messageType" and a string "message".
                    final JsonObject notificationObject = pushNotificationElement.getAsJsonObject();
    
                    final JsonElement messageTypeAsInteger = notificationObject.get("messageType");
                    final NPPushMessageType serverMessageType = NPPushMessageType.fromValue(messageTypeAsInteger.getAsInt());
                   
                    // Only these five message types log a specific analytics event; messages of
                    // other types are still delivered below.
                    switch(serverMessageType)
                    {
                    case TEST_DEVICE_TOKEN:
                    	Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_TEST_DEVICE_TOKEN");
                    	break;
                    	
                    case CHALLENGE_INVITE:
                    	Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_CHALLENGE_INVITE");
                    	break;
                    	
                    case CHALLENGE_OVER:
                    	Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_CHALLENGE_OVER");
                    	break;
                    	
                    case BUDDY_REQUEST:
                    	Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_BUDDY_REQUEST");
                    	break;
                    	
                    case BUDDY_REQUEST_APPROVED:
                    	Analytics.logEvent("NPA_PUSH_NOTIFICATION_RECEIVED_BUDDY_REQUEST_APPROVED");
                    	break;
                    }
                    
                    final String message = notificationObject.get("message").getAsString();
    
                    // The service itself is passed as the Context.
                    listener.onPushRecieved(NextpeerPushService.this, serverMessageType, message);
                }
                }
            }
        }

        @Override
        public void onAuthorizationFailed()
        {
            // Settings are cleared before stopping, so a later START without settings finds
            // nothing and does not start.
            NPLog.e("Push service authorization failed");
            
            // stop push service and clear settings
            preferences.edit().clear().apply();
            stopPushService(true);
        }
        
        @Override
        public void onRequestFailed(PushClient.PushErrorType type, PushClient.FetchType fetchType) 
        {
            NPLog.e("Push service request failed, error type - " + type.name());
            
            // Only the GAME and USER fetch types are counted. Any other type leaves both counters
            // unchanged but still goes through the limit check.
            if (fetchType.equals(PushClient.FetchType.GAME))
            {
                // increment game failures
                ++gameFailures;
            }
            else if (fetchType.equals(PushClient.FetchType.USER))
            {
                // increment user failures
                ++userFailures;
            }
            
            // check if we need to stop 
            if (gameFailures >= settings.getMaxFailures() || userFailures >= settings.getMaxFailures()) 
            {
                // Example: with a maximum of 3, the third failed GAME request stops the service
                // and clears its settings, so a restart needs fresh settings.
                stopPushService(true);
            }
        }
        
        @Override
        public void onConnectionFailed(PushClient.FetchType fetchType)
        {
            // Unlike request failures, connection failures stop the client without clearing
            // settings, so the service can restart on its own.
            NPLog.e("Push service connection failed");
            
            if (fetchType.equals(PushClient.FetchType.GAME))
            {
                // increment game failures
                ++gameFailures;
            }
            else if (fetchType.equals(PushClient.FetchType.USER))
            {
                // increment user failures
                ++userFailures;
            }
            
            // check if need to differentiate between network connection error and rest api error
            if (NetworkUtils.isNetworkAvailable(NextpeerPushService.this) && gameFailures < settings.getMaxFailures() && userFailures < settings.getMaxFailures())
            {   
                // Network available and failure limits not reached, nothing to do
            }
            else 
            {
                // Network not available or too many failures, stop client
                stopPushService(false);
                
                // keep checking for connection in a lightweight fashion
                while(!NetworkUtils.isNetworkAvailable(NextpeerPushService.this))
                {
                    try 
                    {
                        // Blocks the callback's thread and checks the network once per retry
                        // interval; an interrupt is logged and polling goes on. If the network is
                        // up but a counter has hit its limit, the loop is skipped and the service
                        // restarts at once with both counters reset to zero.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(settings.getRetryIntervalSeconds()));
                    }
                    catch (InterruptedException e)
                    {
                        NPLog.e("onConnectionFailed - interrupted during thread sleep while polling connection state");
                    }
                }
                
                // network connection restored, start push service and reuse saved settings
                startPushService(null);
            }
        }
    };

    /**
     * Starts the push service with specific settings. A push service instance will be created with the given settings.
     * No need to supply push settings if the service is started to resume a previous state.
     * 
     * @param context application's context
     * @param settings push settings for this push service
     */
    public static void startService(Context context, PushSettings settings)
    {
        // START intents carry the settings as Gson JSON; with none, the service resumes from the
        // settings stored in preferences.
        final Intent i = new Intent(context, NextpeerPushService.class);
        i.setAction(Action.START.name());
        
        if (null != settings) 
        {
            i.putExtra(BUNDLE_KEY_SETTINGS, serializeSettings(settings));
        }
            
        context.startService(i);
    }

    /**
     * Stops the push service.
     * 
     * @param context application's context
     */
    public static void stopService(Context context)
    {
        // Stopping is sent as a STOP intent through startService rather than Context.stopService.
        // This way it runs on the background task and clears the stored settings.
        final Intent i = new Intent(context, NextpeerPushService.class);
        i.setAction(Action.STOP.name());
        context.startService(i);
    }
    
    @Override
    public final void onCreate()
    {
        super.onCreate();
        // Preferences must be ready before any command runs, since both the start and stop paths
        // use them.
        this.preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    
    @Override
    public final int onStartCommand(final Intent i, int flags, int startId)
    {
        // The action is resolved on the calling thread. The work itself runs on the Bolts
        // background executor, so preference writes and client setup stay off the main thread.
        final Action action = Action.getByName(i.getAction());
        
        // Run the action asynchronously on the task executor
        bolts.Task.call(new Callable<Void>()
        {
            @Override
            public Void call()
            {
                switch (action)
                {
                case START:
                {
                    // Check if settings should be load from preferences
                    PushSettings settings = null;
                    if (null != i && i.hasExtra(BUNDLE_KEY_SETTINGS))
                    {
                        // Settings from the intent override the stored ones; without the extra,
                        // the null value makes startPushService fall back to preferences.
                        settings = deserializeSettings(i.getStringExtra(BUNDLE_KEY_SETTINGS));
                    }
                    
                    startPushService(settings);
                    break;
                }
                    
                case STOP:
                    stopPushService(true);
                    break;
                    
                default:
                    // Unknown action
                    NPLog.i("Starting PushService with no action\n Probably from a crash");
                    break;
                }
                
                return null;
            }
        }, bolts.Task.BACKGROUND_EXECUTOR);
        
        // START_REDELIVER_INTENT asks Android to restart the service with the last intent if the
        // process is killed, so a START with settings is replayed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Stops the push service synchronously. 
     * @param clearSettings whether to clear the settings
     */
    private synchronized void stopPushService(boolean clearSettings) 
    {
        // Synchronized with startPushService, so a stop cannot interleave with client setup.
        NPLog.d("stop push service");
        
        if (clearSettings)
        {
            // Clear push service preferences
            this.preferences.edit().clear().apply();
        }
        
        // stopSelf is reached only when a client exists and reports that it is running; otherwise
        // the service instance stays alive.
        if (this.pushClient != null && this.pushClient.isRunning())
        {
            this.pushClient.stop();
            stopSelf();
        }
    }

	@Override
    public final IBinder onBind(Intent intent)
    {
        return this.binder;
    }

    @Override
    public final boolean onUnbind(Intent intent)
    {
        // After unbinding, messages go to a no-op listener instead of the departed client. Because
        // the listener is then non-null, the callback does not take its stop-on-no-listener path.
        this.listener = new NoOpPushServiceListener();
        
        return super.onUnbind(intent);
    }
    
    /**
     * Class that will allow other activities to connect/bind/listen to the service 
     */
    public class NPPushServiceBinder extends Binder
    {
        public void registerPushServiceListener(PushServiceListener clientListener)
        {
            // Replaces any previous listener; only one listener is held at a time.
            listener = clientListener;
        }
    }

    /**
     * Starts the push service synchronously. 
     * @param pushSettings settings used to start the push service (if null then uses last know settings)
     */
    private synchronized void startPushService(final PushSettings pushSettings)
    {
        NPLog.d("start push service");
        PushSettings resolvedPushSettings = pushSettings;
        
        // Given settings are saved for later starts. With null, the last saved settings are
        // loaded, and if none were saved the start ends here.
        if (resolvedPushSettings != null)
        {
            // Save push settings for the future
            this.preferences
            .edit()
            .putString(PREFERENCES_KEY_SETTINGS, serializeSettings(resolvedPushSettings))
            .apply();
        }
        else
        {
            resolvedPushSettings = loadSettings();
        }
        
        if (resolvedPushSettings == null)
        {
            NPLog.i("Can't start push service - no settings");
            return;
        }
        
        this.settings = resolvedPushSettings;
        
        // The client is created only once. Later starts keep its original timeouts even if the new
        // settings differ.
        if (this.pushClient == null)
        {
            final PushSettings settings = this.settings;
            // The shared pushCallback receives every response and failure from this client.
            pushClient = new DefaultPushClient(ApiConstants.getBaseUrl(), settings.getConnectTimeoutSeconds(), settings.getReadTimeoutSeconds(), this.pushCallback);
        }
        
        if (pushClient == null)
        {
            NPLog.e("Can't start push service - Can't create push client.");
        }
        
        // The fallback listener lets messages be consumed even before any client has bound.
        if (this.listener == null)
        {
            this.listener = new NoOpPushServiceListener();
        }
        
        // reset all failures
        this.gameFailures = 0;
        this.userFailures = 0;
        
        // Settings are read back from preferences instead of reusing the resolved ones.
        // SharedPreferences.apply updates the in-memory copy at once, so settings just saved are
        // visible here. A parameter generator built from their request parameters is then
        // installed on the client.
        final PushSettings settings = loadSettings();
        final JsonParameterGenerator parameterGenerator = settings != null ? new JsonParameterGenerator(settings.getRequestParameters()) : null; 
        if (parameterGenerator == null)
        {
            NPLog.e("Push service - Can't generate web request parametes");
            return;
        }
        
        pushClient.setParameterGenerator(parameterGenerator);
    }

    /**
     * Load push settings from preferences
     * 
     * @return push settings
     */
    private PushSettings loadSettings()
    {
        // Returns null when nothing was stored, which startPushService treats as having no
        // settings.
        final String contents = preferences.getString(PREFERENCES_KEY_SETTINGS, null);
        if (null != contents) 
        {
            return deserializeSettings(contents);
        }
        return null;
    }

    /**
     * Null settings serialize to null and null text deserializes to null, so both helpers pass
     * absence through.
     */
    private static String serializeSettings(PushSettings settings) 
    {
        if (settings != null)
        {
            final Gson gson = new Gson();
            return gson.toJson(settings, new TypeToken<PushSettings>() {}.getType());
        }
        return null;
    }

    private static PushSettings deserializeSettings(String contents) 
    {
        if (contents != null)
        {
            final Gson gson = new Gson();
            return gson.fromJson(contents, new TypeToken<PushSettings>() {}.getType());
        }
        return null;
    }
}
