/*
 * Serves as the push service listener when nothing else handles pushes: badge updates are ignored,
 * and every push message, whatever its type, is shown through a new PushNotifier with the given
 * context.
 */
package com.pelverix.android.push;

import android.content.Context;

import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.push.messages.NPPushMessageType;
import com.pelverix.android.push.messages.PushNotifier;

/**
 * The service's listener while no dashboard is bound: badges are dropped and each push becomes a
 * system notification.
 */
public final class NoOpPushServiceListener implements NextpeerPushService.PushServiceListener {

    @Override
    public void onBadgeReceived(final NextpeerPushService.NPPushServiceBadgeType badgeType) {
    }

    @Override
    public void onPushRecieved(final Context context, final NPPushMessageType messageType, final String message) {
        // A new notifier is made for each message; nothing is kept between pushes.
        new PushNotifier(messageType, message).show(context);
    }
}
