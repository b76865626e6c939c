/*
 * Keeps the push service in step with session state and app visibility as EventBus delivers
 * events. The service is started while the session is active with push enabled, bound only while
 * the app is visible, and stopped and unbound otherwise. The flags record what has been started
 * and bound, so unbinding happens only after a successful bind. The context and badge listener are
 * package-visible so ServiceListenerBridge can read them.
 */
package com.pelverix.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import de.greenrobot.event.EventBus;
import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.events.AppBackgroundEvent;
import com.pelverix.android.events.AppForegroundEvent;
import com.pelverix.android.events.SessionStateChangedEvent;
import com.pelverix.android.network.WebServiceProvider;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.session.SessionManager;

import java.util.Map;

public class PushServiceManager {

    public interface BadgeListener {
        void showMatchBadge();

        void showBuddiesBadge();

        void showMessagesBadge();

        void showMoreBadge();
    }

    final Context context;
    private static PushServiceManager instance = null;
    private boolean isAppVisible = false;
    private boolean isServiceStarted = false;
    private boolean isBound = false;
    BadgeListener listener;
    /**
     * One connection object is reused, so unbindService receives the same instance that
     * bindService was given.
     */
    private final ServiceConnection serviceConnection = new ServiceConnectionHandler(this);

    /**
     * Only the first call creates the instance; contexts passed to later calls are ignored.
     */
    public static void initialize(final Context context) {
        if (instance != null) return;
        instance = new PushServiceManager(context);
    }

    /**
     * Before initialize has run, this logs a warning and returns null.
     */
    public static PushServiceManager getInstance() {
        if (instance == null) {
            NPLog.warnToConsoleInAnyCase("Tried to access " + PushServiceManager.class.getSimpleName() + " without initialize it first");

        }
        return instance;
    }

    private PushServiceManager(final Context context) {
        this.context = context;
        // Registering lets EventBus deliver the three onEvent overloads below, each chosen by its
        // event type.
        EventBus.getDefault().register(this);
        if (SessionManager.getInstance().isActive() && SessionManager.getInstance().isPushEnabled()) {
            startPushService(context);
        }
    }

    public final void setListener(final BadgeListener listener) {
        this.listener = listener;
    }

    private void startPushService(final Context context) {
        final Map<String, Map<String, Object>> params = WebServiceProvider.getInstance().buildParams();
        NextpeerPushService.startService(context, new PushSettings(params));
        this.isServiceStarted = true;
    }

    private void bindPushService() {
        final Intent intent = new Intent(this.context, NextpeerPushService.class);
        this.isBound = this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Every change that leaves the session active with push enabled starts the service again with
     * freshly built parameters, and also binds it if the app is visible.
     */
    public void onEvent(final SessionStateChangedEvent event) {
        if (SessionManager.getInstance().isActive() && SessionManager.getInstance().isPushEnabled()) {
            startPushService(context);
            if (isAppVisible) {
                bindPushService();
            }
        } else {
            NextpeerPushService.stopService(context);
            this.isServiceStarted = false;
            if (this.isBound) {
                this.context.unbindService(this.serviceConnection);
                this.isBound = false;
            }
        }
    }

    public void onEvent(final AppForegroundEvent event) {
        this.isAppVisible = true;
        if (this.isServiceStarted) {
            bindPushService();
        }
    }

    public void onEvent(final AppBackgroundEvent event) {
        if (this.isBound) {
            this.context.unbindService(this.serviceConnection);
            this.isBound = false;
        }
        this.isAppVisible = false;
        // The event's callback is completed only after unbinding, so the sender knows background
        // handling is done.
        event.getCallback().onComplete();
    }

}
