/*
 * Each time the bound push service connects, casts its binder to the service's binder type and
 * registers a new ServiceListenerBridge, which reaches the manager through this handler. A binder
 * of any other type would throw ClassCastException. Disconnection does nothing.
 */
package com.pelverix.android.push;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelverix.android.NextpeerPushService;

final class ServiceConnectionHandler implements ServiceConnection {

    final PushServiceManager manager;

    ServiceConnectionHandler(final PushServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        final NextpeerPushService.NPPushServiceBinder binder = (NextpeerPushService.NPPushServiceBinder) service;
        binder.registerPushServiceListener(new ServiceListenerBridge(this));
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {

    }

}
