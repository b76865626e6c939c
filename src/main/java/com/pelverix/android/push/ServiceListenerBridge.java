/*
 * Turns push-service callbacks into UI work. Each callback posts a Bolts task to
 * UI_THREAD_EXECUTOR, so the work runs on the main thread while the callback itself returns at
 * once. Push messages become toasts whose type follows the message type, and each badge type maps
 * to one BadgeListener method; both are reached through the connection's manager.
 */
package com.pelverix.android.push;

import android.content.Context;

import bolts.Task;
import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.open.NPLog;
import com.pelverix.android.push.messages.NPPushMessageType;
import com.pelverix.android.ui.elements.ToastPresenter;

import java.util.concurrent.Callable;

final class ServiceListenerBridge implements NextpeerPushService.PushServiceListener {

    final ServiceConnectionHandler connection;

    ServiceListenerBridge(final ServiceConnectionHandler connection) {
        this.connection = connection;
    }

    @Override
    final public void onPushRecieved(final Context context, final NPPushMessageType type, final String message) {
        Task.call(new Callable<Void>() {

            @Override
            public final Void call() {
                ToastPresenter.ToastType toastType;
                // The two challenge types map to Challenges and the two buddy types map to
                // Buddies; any other type falls to Unknown, and the message is still shown.
                switch (type) {
                    case CHALLENGE_INVITE:
                    case CHALLENGE_OVER:
                        toastType = ToastPresenter.ToastType.Challenges;
                        break;

                    case BUDDY_REQUEST:
                    case BUDDY_REQUEST_APPROVED:
                        toastType = ToastPresenter.ToastType.Buddies;
                        break;

                    default:
                        toastType = ToastPresenter.ToastType.Unknown;
                        break;
                }

                ToastPresenter.show(connection.manager.context, toastType, message);
                return null;
            }

        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    final public void onBadgeReceived(final NextpeerPushService.NPPushServiceBadgeType type) {
        Task.call(new Callable<Void>() {

            @Override
            public final Void call() {
                // The listener is read when the task runs, so the one most recently set through
                // setListener is used; a badge type outside the four cases only logs an error.
                switch (type) {
                    case Match:
                        connection.manager.listener.showMatchBadge();
                        break;
                    case Buddies:
                        connection.manager.listener.showBuddiesBadge();
                        break;
                    case Messages:
                        connection.manager.listener.showMessagesBadge();
                        break;
                    case More:
                        connection.manager.listener.showMoreBadge();
                        break;
                    default:
                        NPLog.e("NPBadgeService - Unsupported badge type");
                        break;
                }
                return null;
            }

        }, Task.UI_THREAD_EXECUTOR);
    }
}
