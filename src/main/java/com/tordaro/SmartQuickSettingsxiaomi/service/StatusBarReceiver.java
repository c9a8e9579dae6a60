/*
 * Shows, hides or refreshes a persistent status-bar notification that opens MainActivity when
 * tapped. onReceive takes its settings from the default shared preferences at boot, or from extras
 * on the update action, and passes them to updateNotification. updateNotification builds the
 * notification once, caches it in a field, and then posts or cancels it under id 0.
 */
package com.tordaro.SmartQuickSettingsxiaomi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.util.BuildInfo;

public class StatusBarReceiver extends BroadcastReceiver {
	/**
	 * Built on first use and reused afterwards, so the text colours chosen at that point stay for
	 * later updates on this instance.
	 */
	private Notification notification;
	  
	/**
	 * status 0 cancels the notification. status 1 posts it with the placeholder icon and a fixed
	 * extreme "when" value. Any other value, including -1, posts it with the launcher icon and the
	 * current time. The method is synchronized so that concurrent calls cannot both build the
	 * cached notification.
	 */
	private synchronized void updateNotification(Context context, int status, int appearance, boolean inversed) {
		try {
			if(notification == null) {
				Notification newNotification = new Notification();
				// Ongoing and no-clear flags keep the notification from being removed by a
				// clear-all.
				newNotification.flags |= Notification.FLAG_ONGOING_EVENT;
				newNotification.flags |= Notification.FLAG_NO_CLEAR;
				
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.status_bar_event);
				newNotification.contentView = remoteViews;
				remoteViews.setImageViewResource(R.id.image1, R.mipmap.ic_launcher);
				
				// Applied only while building, so a later change to inversed does not recolour the
				// cached notification.
				int color = (inversed) ? Color.GREEN : Color.WHITE;
				remoteViews.setTextColor(R.id.text1, color);
				remoteViews.setTextColor(R.id.text2, color);
				notification = newNotification;
			}
			
			Intent launchIntent = new Intent();
			launchIntent.setClassName("com.tordaro.SmartQuickSettingsxiaomi",
					"com.tordaro.SmartQuickSettingsxiaomi.MainActivity");
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Request code 0 with no flags; each call sets this as the tap target on the cached
			// notification.
			PendingIntent contentIntent = PendingIntent.getActivity(
					context, 0, launchIntent, 0
			);
			notification.contentIntent = contentIntent;

			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(status == 0) {
				manager.cancel(0);
			} else {
				boolean visible = status != 1;
				notification.icon = visible ? R.mipmap.ic_launcher : R.drawable.ic_placeholder;
				notification.when = visible ? System.currentTimeMillis() : (BuildInfo.sdkInt >= 9 ? -9223372036854775807L : Long.MAX_VALUE);
				manager.notify(0, notification);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	  
	  
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			
			int status;
			int appearance;
			boolean inversed;
			
			if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				// Stored as a string. A missing key gives -1, which, like 0, returns without
				// posting anything. A non-numeric value throws NumberFormatException, which is
				// caught below.
				status = Integer.parseInt(sharedPreferences.getString("PREFERENCE_STATUSBAR_INTEGRATION", "-1"));
				if(status <= 0) return;
				appearance = Integer.parseInt(sharedPreferences.getString("PREFERENCE_APPEARANCE", "0"));
				inversed = sharedPreferences.getBoolean("PREFERENCE_INVERSE_VIEW_COLOR", false);
			} else if("com.tordaro.SmartQuickSettingsxiaomi.UPDATE_STATUSBAR_INTEGRATION".equals(action)) {

				// Extras default to -1, 0 and false. Since -1 is not 0, an update intent without
				// "status" still posts the notification.
				status = intent.getIntExtra("status", -1);
				appearance = intent.getIntExtra("appearence", 0);
				inversed = intent.getBooleanExtra("inversed", false);
			} else if("com.tordaro.SmartQuickSettingsxiaomi.START_QS".equals(action)) {
				// START_QS and unrecognised actions leave the notification untouched.
				return;
			} else {
				return;
			}
			updateNotification(context, status, appearance, inversed);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
