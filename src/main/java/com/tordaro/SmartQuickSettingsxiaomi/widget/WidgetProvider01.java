/*
 * Draws a five-toggle status widget. For each instance it reads the Wi-Fi, mobile data, Bluetooth,
 * GPS and airplane-mode states and shows an on or off icon with a white or gray label, and a tap
 * anywhere on a toggle opens MainActivity. onReceive forwards any broadcast whose extras carry
 * widget IDs to onUpdate. onUpdate redraws every instance of this provider, not only the IDs it
 * was given, and then sends an analytics screen view. The static context and controller fields are
 * overwritten on each pass and shared by all instances.
 */
package com.tordaro.SmartQuickSettingsxiaomi.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordaro.SmartQuickSettingsxiaomi.MainActivity;
import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.classes.AirplaneModeToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.BluetoothToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.GpsToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.MobileDataController;
import com.tordaro.SmartQuickSettingsxiaomi.classes.WifiController;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

public class WidgetProvider01 extends AppWidgetProvider {

	/**
	 * Holds whichever Context was passed most recently to onReceive, onUpdate or updateWidget;
	 * onUpdate reads it for the analytics tracker.
	 */
	static Context context;
	/**
	 * These five are recreated on every updateWidget call, so they only ever hold the controllers
	 * from the latest redraw.
	 */
	private static WifiController wifiStatus;
	private static MobileDataController mobileStatus;
	private static BluetoothToggle bluetoothStatus;
	private static GpsToggle gpsStatus;
	private static AirplaneModeToggle airplaneStatus;

	/**
	 * Static, so it can redraw a single instance without a provider object; each call queries
	 * fresh controllers instead of cached states.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		AppLog.logInfo("WidgetProvider01", "QuickSettings",
				"widgetDisplay() - appWidgetId : " + appWidgetId);

		try {
			// Context
			WidgetProvider01.context = context;

			wifiStatus = new WifiController(WidgetProvider01.context);
			mobileStatus = new MobileDataController(WidgetProvider01.context);
			bluetoothStatus = new BluetoothToggle(WidgetProvider01.context);
			gpsStatus = new GpsToggle(WidgetProvider01.context);
			airplaneStatus = new AirplaneModeToggle(WidgetProvider01.context);

			// get status
			boolean isWifiEnabled = wifiStatus.isEnabled();
			boolean isMobileEnabled = mobileStatus.isEnabled();
			boolean isBluetoothEnabled = bluetoothStatus.isBluetoothOn();
			boolean isGpsEnabled = gpsStatus.isGpsEnabled();
			boolean isAirplaneEnabled = airplaneStatus.isAirplaneModeOn();

			AppLog.logInfo("WidgetProvider01", "QuickSettings",
					"widgetDisplay() isWifiEnabled:" + isWifiEnabled);
			AppLog.logInfo("WidgetProvider01", "QuickSettings",
					"widgetDisplay() isMobileEnabled:" + isMobileEnabled);
			AppLog.logInfo("WidgetProvider01", "QuickSettings",
					"widgetDisplay() isBluetoothEnabled:" + isBluetoothEnabled);
			AppLog.logInfo("WidgetProvider01", "QuickSettings",
					"widgetDisplay() isGpsEnabled:" + isGpsEnabled);

			// Every toggle below sets both its icon and its label color in each branch, so the new
			// RemoteViews fully describes the current state.
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout01);

			// update image and string
			if (isWifiEnabled) {
				updateViews.setImageViewResource(R.id.imageView01, R.drawable.settings_wifi_on);
				updateViews.setTextColor(R.id.textView01, Color.WHITE);
			} else {
				updateViews.setImageViewResource(R.id.imageView01, R.drawable.settings_wifi_off);
				updateViews.setTextColor(R.id.textView01, Color.GRAY);
			}
			if (isMobileEnabled) {
				updateViews.setImageViewResource(R.id.imageView02, R.drawable.settings_mobile_on);
				updateViews.setTextColor(R.id.textView02, Color.WHITE);
			} else {
				updateViews.setImageViewResource(R.id.imageView02, R.drawable.settings_mobile_off);
				updateViews.setTextColor(R.id.textView02, Color.GRAY);
			}
			if (isBluetoothEnabled) {
				updateViews.setImageViewResource(R.id.imageView03, R.drawable.settings_bluetooth_on);
				updateViews.setTextColor(R.id.textView03, Color.WHITE);
			} else {
				updateViews
						.setImageViewResource(R.id.imageView03, R.drawable.settings_bluetooth_off);
				updateViews.setTextColor(R.id.textView03, Color.GRAY);
			}
			if (isGpsEnabled) {
				updateViews.setImageViewResource(R.id.imageView04, R.drawable.settings_gps_on);
				updateViews.setTextColor(R.id.textView04, Color.WHITE);
			} else {
				updateViews.setImageViewResource(R.id.imageView04, R.drawable.settings_gps_off);
				updateViews.setTextColor(R.id.textView04, Color.GRAY);
			}
			// Airplane mode is drawn like the others, but it is not logged above.
			if (isAirplaneEnabled) {
				updateViews.setImageViewResource(R.id.imageView05, R.drawable.settings_airplan_on);
				updateViews.setTextColor(R.id.textView05, Color.WHITE);
			} else {
				updateViews.setImageViewResource(R.id.imageView05, R.drawable.settings_airplan_off);
				updateViews.setTextColor(R.id.textView05, Color.GRAY);
			}

			Intent intentRunTask = new Intent(context, MainActivity.class);
			intentRunTask.setFlags(intentRunTask.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 and flags 0 produce one PendingIntent that is shared by all fifteen
			// click targets, the icon, label and row of each toggle; FLAG_ACTIVITY_CLEAR_TOP
			// removes activities above an existing MainActivity in its task.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentRunTask, 0);
			updateViews.setOnClickPendingIntent(R.id.imageView01, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.textView01, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.linearLayout01, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.imageView02, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.textView02, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.linearLayout02, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.imageView03, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.textView03, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.linearLayout03, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.imageView04, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.textView04, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.linearLayout04, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.imageView05, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.textView05, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.linearLayout05, pendingIntent);

			// Replaces this instance's whole view; if anything above throws, the trace is printed
			// and the widget keeps its previous look.
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDisabled(Context context) {
		AppLog.logInfo("WidgetProvider01", "QuickSettings", "onDisabled()");
	}

	@Override
	public void onEnabled(Context context) {
		AppLog.logInfo("WidgetProvider01", "QuickSettings", "onEnabled()");
	}

	/**
	 * super.onReceive is not called, so this override alone decides what happens; only a broadcast
	 * with a non-empty EXTRA_APPWIDGET_IDS array reaches onUpdate, whatever its action.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		WidgetProvider01.context = context;

		AppLog.logDebug("WidgetProvider01", "QuickSettings",
				"onReceive() - action : " + intent.getAction());

		Bundle extras = intent.getExtras();

		AppLog.logDebug("WidgetProvider01", "QuickSettings", "onReceive() - extras : " + extras);

		// A broadcast without extras, or with extras but no ID array, does nothing beyond storing
		// the context.
		if (extras != null) {
			int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

			if (appWidgetIds != null && appWidgetIds.length > 0) {
				onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AppLog.logInfo("WidgetProvider01", "QuickSettings", "onUpdate()");
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Context
		WidgetProvider01.context = context;

		// The given appWidgetIds are not used for redrawing; the manager lists every instance
		// bound to this class. Example: with two instances on screen and a broadcast naming one,
		// both are redrawn.
		try {
			// get current appWidgetId
			int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
					getClass()));

			// update all widget
			for (int i = 0; i < widgetIds.length; i++) {
				updateWidget(context, appWidgetManager, widgetIds[i]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Google Analytics
		try {
			// The analytics step has its own try, so a tracker failure cannot undo the redraw, and
			// a failed redraw still sends the hit. It reads the static context assigned just
			// above.
			Tracker tracker = GoogleAnalytics.getInstance(WidgetProvider01.context).newTracker(
					R.xml.analytics_config);
			AppLog.logInfo("WidgetProvider01", "QuickSettings",
					"widgetDisplay()" + "QuickSettings#WidgetProvider01");
			tracker.setScreenName("QuickSettings#WidgetProvider01");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
