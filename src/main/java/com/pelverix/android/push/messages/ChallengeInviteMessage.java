package com.pelverix.android.push.messages;

/**
 * A challenge invite push message. PushNotifier creates one per notification of that type.
 */
public final class ChallengeInviteMessage {
}
