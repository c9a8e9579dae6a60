/*
 * Draws a second widget whose first icon shows on or off according to a tethering query, while the
 * icon, label and row of all five entries open MainActivity. Its lifecycle follows
 * WidgetProvider01: onReceive forwards broadcasts carrying widget IDs to onUpdate, which redraws
 * every instance of this provider and then sends an analytics screen view. Only the first icon
 * changes; everything else comes unchanged from widget_layout02.
 */
package com.tordaro.SmartQuickSettingsxiaomi.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordaro.SmartQuickSettingsxiaomi.MainActivity;
import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;
import com.tordaro.SmartQuickSettingsxiaomi.util.CommonUtils;

public class WidgetProvider02 extends AppWidgetProvider {

	/**
	 * updateWidget stores the application context here, while onReceive and onUpdate store the
	 * Context they receive, so its kind depends on which of them ran last.
	 */
	static Context context;

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		AppLog.logInfo("WidgetProvider02", "QuickSettings",
				"widgetDisplay() - appWidgetId : " + appWidgetId);

		try {
			// Context
			WidgetProvider02.context = context.getApplicationContext();

			// A fresh RemoteViews per call: any view not set below keeps its layout default.
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout02);

			Intent intentRunTask = new Intent(context, MainActivity.class);
			intentRunTask.setFlags(intentRunTask.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 and flags 0 give one PendingIntent shared by all fifteen click
			// targets.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentRunTask, 0);

			// Starts false, so if the query below throws, the inner catch leaves the off icon
			// showing instead of abandoning the whole redraw.
			boolean isTethering = false;

			try {
				// The method is named by a string and passed to
				// CommonUtils.invokeWifiBooleanMethod along with the context.
				isTethering = CommonUtils.invokeWifiBooleanMethod(context, "isWifiApEnabled");
			} catch (Exception e) {
			}

			if (isTethering) {
				updateViews.setImageViewResource(R.id.imageView01, R.drawable.ic_wifi_settings_on);
			} else {
				updateViews.setImageViewResource(R.id.imageView01, R.drawable.ic_wifi_settings);
			}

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

			// If anything earlier in this method throws, the trace is printed and the instance
			// keeps its previous view.
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDisabled(Context context) {
		AppLog.logInfo("WidgetProvider02", "QuickSettings", "onDisabled()");
	}

	@Override
	public void onEnabled(Context context) {
		AppLog.logInfo("WidgetProvider02", "QuickSettings", "onEnabled()");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WidgetProvider02.context = context;

		AppLog.logDebug("WidgetProvider02", "QuickSettings",
				"onReceive() - action : " + intent.getAction());

		Bundle extras = intent.getExtras();

		AppLog.logDebug("WidgetProvider02", "QuickSettings", "onReceive() - extras : " + extras);

		// Only a broadcast with a non-empty EXTRA_APPWIDGET_IDS array is forwarded;
		// super.onReceive is not called, so nothing else is dispatched from here.
		if (extras != null) {
			int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

			if (appWidgetIds != null && appWidgetIds.length > 0) {
				onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
			}
		}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AppLog.logInfo("WidgetProvider02", "QuickSettings", "onUpdate()");
		WidgetProvider02.context = context;

		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// The given appWidgetIds are not used for redrawing; every instance bound to this class is
		// redrawn, so one update refreshes them all.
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
			// The analytics step has its own try after the redraw, so a tracker failure does not
			// affect the widgets, and a failed redraw still sends the hit.
			Tracker tracker = GoogleAnalytics.getInstance(WidgetProvider02.context).newTracker(
					R.xml.analytics_config);
			AppLog.logInfo("WidgetProvider02", "QuickSettings",
					"widgetDisplay()" + "QuickSettings#WidgetProvider02");
			tracker.setScreenName("QuickSettings#WidgetProvider02");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
