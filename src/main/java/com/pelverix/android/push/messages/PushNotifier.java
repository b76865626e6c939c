package com.pelverix.android.push.messages;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelverix.android.NextpeerBroadcastReceiver;
import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.open.NPLog;

import java.io.File;

public final class PushNotifier {

	private static final String CHANNEL_ID = "np__push";

	private final NPPushMessageType type;

	/** 
	 * A notification message. */
	public final String message;

	private transient Context context;
	private transient Bundle extras;
	private transient NotificationCompat.Builder builder;

	public PushNotifier(final NPPushMessageType type, final String message) {
		this.type = type;
		this.message= message;
	}

	/**
	 * Displays the notification. The constructed notification depends on the message type of this object.
	 * 
	 * @param context Context used for display.
	 */	
	public final void show(final Context context) {

		this.context = context;

		// Push the notification creation to the UI thread
		new Handler(context.getMainLooper()).post(new Runnable() { 
			// Runs on the main looper, so show may be called from any thread that has a Context.
			@Override
			public void run() {
				
				// Send a notification of in game msg notice is displayed
				Analytics.logEvent("NPA_PUSH_NOTIFICATION_IN_GAME_NOTICE_DISPLAY");
				
				PushNotifier.this.context = context; 

				try { 

					switch (PushNotifier.this.type) {
						case CHALLENGE_INVITE:
							new ChallengeInviteMessage();
							break;
						case CHALLENGE_OVER:
							new ChallengeOverMessage();
							break;
						case BUDDY_REQUEST:
							new BuddyMessage();
							break;
						case BUDDY_REQUEST_APPROVED:
							new BuddyMessage();
							break;
						// TEST_DEVICE_TOKEN lands here, so it never produces a notification; the
						// catch below logs and returns.
						default:
							throw new IllegalArgumentException("Unknown push message type");
					}

					// Add the bundle
					PushNotifier.this.extras = new Bundle();
					// Enums are Serializable, so the type travels inside the bundle under the key
					// "type".
					PushNotifier.this.extras.putSerializable("type", PushNotifier.this.type);

					final CharSequence appTitle = PushNotifier.this.context.getApplicationInfo().loadLabel(PushNotifier.this.context.getPackageManager());
					// From API 26 a notification shows only on a channel.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						((NotificationManager) PushNotifier.this.context.getSystemService(Context.NOTIFICATION_SERVICE))
						.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appTitle, NotificationManager.IMPORTANCE_DEFAULT));
					}

					// Construct the notification
					final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PushNotifier.this.context, CHANNEL_ID)
					.setSmallIcon(R.drawable.np__ic_push_notification);
					
					PushNotifier.this.builder = notificationBuilder.setContentTitle(appTitle)
							.setContentText(PushNotifier.this.message)
							.setTicker(PushNotifier.this.message)
							.setAutoCancel(true);

					// Get sound as a resource URI of the application package
					final int sound = R.raw.np__incoming_push_message;
					final String packageName = context.getPackageName();
					final Uri soundUri = TextUtils.isEmpty(packageName) ? null
							: sound == 0 ? null
							: Uri.parse("android.resource://" + packageName + File.separator + sound);

					// Set notification custom sound if exist, otherwise default vibration and lights
					if (soundUri != null) {
						PushNotifier.this.builder.setSound(soundUri);
					} else { 
						PushNotifier.this.builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
					}
				
					// Get an instance of the PendingIntent to launch a new activity when the
					// user selects the notification and also to recognize to which notification 
					// the user responded 
					final Intent intent = new Intent(PushNotifier.this.context,
							NextpeerBroadcastReceiver.class);
					intent.putExtra("Extra_Message_Bundle", PushNotifier.this.extras);
					// A random request code keeps each PendingIntent distinct, so
					// FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification
					// still showing. The notify id below is random for the same reason: each push
					// adds a notification instead of replacing one.
					final PendingIntent pendingIntent = PendingIntent.getBroadcast(
						PushNotifier.this.context, (int)(Math.random() * Integer.MAX_VALUE), intent, 
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					// Pass the pending intent to the builder
					PushNotifier.this.builder.setContentIntent(pendingIntent);

				} catch (final IllegalArgumentException e) {
					NPLog.e("Push Service - failed to create notification from unknown message type - " + e);
					return;
				}

				// Display the message as a notification
				((NotificationManager) PushNotifier.this.context.getSystemService(Context.NOTIFICATION_SERVICE)).
				notify((int)(Math.random() * Integer.MAX_VALUE), PushNotifier.this.builder.build());
			}
		});						
	}
}
