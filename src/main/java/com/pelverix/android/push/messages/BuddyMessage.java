package com.pelverix.android.push.messages;

/**
 * A buddy request or approval push message. PushNotifier creates one per notification of that type.
 */
public final class BuddyMessage {
}
