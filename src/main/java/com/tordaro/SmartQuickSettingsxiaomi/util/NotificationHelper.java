/*
 * Manages one ongoing, low-importance notification whose tap opens MainActivity. createChannel
 * registers a channel inside a channel group on API 26 and later, and sendNotification builds for
 * that same channel ID, so createChannel has to run first for the notification to appear on those
 * versions. sendNotification then posts or cancels notification ID 1 depending on status. Both
 * methods swallow every exception, and both get the NotificationManager through
 * getNotificationManager.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tordaro.SmartQuickSettingsxiaomi.MainActivity;
import com.tordaro.SmartQuickSettingsxiaomi.R;

public class NotificationHelper {

	public static void createChannel(Context context) {
		AppLog.logDebug("TordaRoNotificationManager", "QuickSettings", "createChannel()");

		// Channels and channel groups exist only from API 26; on older versions nothing is created
		// here, and NotificationCompat ignores the channel ID.
		if (Build.VERSION.SDK_INT >= 26) {

			try {
				// The user-visible name of the group.
				String groupName = "MyLocation";
				String groupId = "MyLocation";

				// The group ID also serves as the display name.
				NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(
						groupId, groupName);

				getNotificationManager(context).createNotificationChannelGroup(
						notificationChannelGroup);

				// IMPORTANCE_LOW posts without sound. Creating a channel whose ID already exists
				// does not add a duplicate, so repeated calls are harmless.
				NotificationChannel notificationChannel = new NotificationChannel(
						"strChannelMsgMyLocationID01",
						context.getString(R.string.app_name),
						NotificationManager.IMPORTANCE_LOW);

				notificationChannel.setDescription(context
						.getString(R.string.notification_message));
				// Must equal groupId so the channel attaches to the group created above.
				notificationChannel.setGroup("MyLocation");
				notificationChannel.setLightColor(Color.GREEN);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				getNotificationManager(context).createNotificationChannel(notificationChannel);

			} catch (Exception ex) {

			}
		}
	}

	public static void sendNotification(Context c, int status) {

		AppLog.logInfo("TordaRoNotificationManager", "QuickSettings",
				"sendNotificationForNotiLink() - status :" + status);
		try {
			// The channel ID must match the one created in createChannel.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "strChannelMsgMyLocationID01");
			Intent intent = new Intent(c, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The request code is the current time cast to int, so each call asks for a distinct
			// PendingIntent; FLAG_UPDATE_CURRENT updates one that matches.
			PendingIntent pendingIntent = PendingIntent.getActivity(c, (int) System.currentTimeMillis(),
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Ongoing and not auto-cancelled, so a tap does not dismiss it; only the status 0 path
			// removes it.
			builder.setContentTitle(c.getString(R.string.app_name))
					.setContentText(c.getString(R.string.notification_message))
					.setDefaults(34)
					.setAutoCancel(false).setSmallIcon(R.drawable.link_icon_quick72).setOngoing(true)
					.setVisibility(8).setWhen(0)
					.setOnlyAlertOnce(true).setContentIntent(pendingIntent);
			// Status 0 cancels ID 1; any other value, negative ones included, posts or replaces ID
			// 1, so this method keeps at most one such notification.
			if (status == 0) {
				getNotificationManager(c).cancel(1);
			} else {
				getNotificationManager(c).notify(1, builder.build());
			}
		} catch (Exception e) {
		}
	}

	private static NotificationManager getNotificationManager(Context c) {
		AppLog.logInfo("TordaRoNotificationManager", "QuickSettings", "getManager()");
		return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
