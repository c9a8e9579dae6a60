/*
 * Draws a home-screen widget with tiles for Wi-Fi, mobile data, Bluetooth, GPS, airplane mode,
 * ringer, vibrate, auto-rotation and brightness, and holds the nested services that the tiles
 * start when tapped. onUpdate, and onReceive when an intent carries widget ids, call displayWidget
 * for every widget id bound to this provider. displayWidget reads each setting through helpers
 * kept in static fields, sets each tile's icon and text color, and attaches a click PendingIntent
 * to each tile. Each nested service flips one setting in onStartCommand, shows a toast, posts two
 * widget refreshes through CommonUtils at 5 and 15 seconds, and then calls stopSelf. Services that
 * need a helper create it in onCreate, which runs before onStartCommand.
 */
package com.tordaro.SmartQuickSettingsxiaomi.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordaro.SmartQuickSettingsxiaomi.MainActivity;
import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.activity.DummyBrightnessActivity;
import com.tordaro.SmartQuickSettingsxiaomi.classes.AirplaneModeToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.BluetoothToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.GpsToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.RotationToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.WifiController;
import com.tordaro.SmartQuickSettingsxiaomi.classes.MobileDataController;
import com.tordaro.SmartQuickSettingsxiaomi.util.BuildInfo;
import com.tordaro.SmartQuickSettingsxiaomi.util.CommonUtils;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

/**
 * This class implements App Widget functionality.
 */
public class WidgetProviderNew extends AppWidgetProvider {

	/**
	 * Written by displayWidget (as the application context) and by onReceive and onUpdate (as the
	 * context they receive). onUpdate uses it to get the analytics instance after the widgets are
	 * redrawn.
	 */
	static Context appContext;

    /**
     * Static method to display the widget.
     * @param context   The application context
     * @param appWidgetManager  The widget manager to display the widget
     * @param appWidgetId   The id of the widget to update
     */
	public static void displayWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		AppLog.logInfo("WidgetProviderNew", "QuickSettings", "widgetDisplay() - appWidgetId : " + appWidgetId);

		try {
			// Every call rebuilds all helpers into the shared static fields declared near the end
			// of the class, so the reads below use the context of this call and not one from an
			// earlier call.
			appContext = context.getApplicationContext();
			wifiHelper = new WifiController(appContext);
			mobileDataHelper = new MobileDataController(appContext);
			bluetoothHelper = new BluetoothToggle(appContext);
			gpsHelper = new GpsToggle(appContext);
			airplaneHelper = new AirplaneModeToggle(appContext);
			rotationHelper = new RotationToggle(appContext);
			audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

			// Each state is read once here, and the tile branches below use these snapshots. A
			// state that changes during the update is shown at the next redraw.
			boolean isWifiOn = wifiHelper.isEnabled();
			boolean isMobileOn = mobileDataHelper.isEnabled();
			boolean isBluetoothOn = bluetoothHelper.isBluetoothOn();
			boolean isGpsOn = gpsHelper.isGpsEnabled();
			boolean isAirplaneOn = airplaneHelper.isAirplaneModeOn();

			// A new RemoteViews is built on every call and sent whole by updateAppWidget at the
			// end. Each tile's icon, text color and click target must therefore be set here each
			// time, because anything left unset shows the layout's defaults.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_new);

			// Each tile pairs imageViewNN with textViewNN of the same number, and the on/off
			// choice sets both, so the icon and the label color always agree.
			if (isWifiOn) {
				remoteViews.setImageViewResource(R.id.imageView01, R.drawable.settings_wifi_on);
				// White marks an active tile, while gray marks an inactive one.
				remoteViews.setTextColor(R.id.textView01, Color.WHITE);
			} else {
				remoteViews.setImageViewResource(R.id.imageView01, R.drawable.settings_wifi_off);
				remoteViews.setTextColor(R.id.textView01, Color.GRAY);
			}

			// Shows only whether mobile data is on. What a tap on this tile does depends on the
			// SDK check further down.
			if (isMobileOn) {
				remoteViews.setImageViewResource(R.id.imageView02, R.drawable.settings_mobile_on);
				remoteViews.setTextColor(R.id.textView02, Color.WHITE);
			} else {
				remoteViews.setImageViewResource(R.id.imageView02, R.drawable.settings_mobile_off);
				remoteViews.setTextColor(R.id.textView02, Color.GRAY);
			}

			if (isBluetoothOn) {
				remoteViews.setImageViewResource(R.id.imageView03, R.drawable.settings_bluetooth_on);
				remoteViews.setTextColor(R.id.textView03, Color.WHITE);
			} else {
				remoteViews.setImageViewResource(R.id.imageView03, R.drawable.settings_bluetooth_off);
				remoteViews.setTextColor(R.id.textView03, Color.GRAY);
			}

			if (isGpsOn) {
				remoteViews.setImageViewResource(R.id.imageView04, R.drawable.settings_gps_on);
				remoteViews.setTextColor(R.id.textView04, Color.WHITE);
			} else {
				remoteViews.setImageViewResource(R.id.imageView04, R.drawable.settings_gps_off);
				remoteViews.setTextColor(R.id.textView04, Color.GRAY);
			}

			if (isAirplaneOn) {
				remoteViews.setImageViewResource(R.id.imageView05, R.drawable.settings_airplan_on);
				remoteViews.setTextColor(R.id.textView05, Color.WHITE);
			} else {
				remoteViews.setImageViewResource(R.id.imageView05, R.drawable.settings_airplan_off);
				remoteViews.setTextColor(R.id.textView05, Color.GRAY);
			}

			// Ringer and vibrate each sit in their own try. If reading the ringer mode throws,
			// those tiles keep the layout defaults while the rest of the widget still updates. In
			// silent mode neither branch lights up, so both tiles are gray.
			try {
				if (audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
					remoteViews.setImageViewResource(R.id.imageView11, R.drawable.settings_ring_on);
					remoteViews.setTextColor(R.id.textView11, Color.WHITE);
				} else {
					remoteViews.setImageViewResource(R.id.imageView11, R.drawable.settings_ring_off);
					remoteViews.setTextColor(R.id.textView11, Color.GRAY);
				}
			} catch (Exception e) {
			}

			// Lights up only in vibrate mode. Because ringer lights up only in normal mode, at
			// most one of the two tiles is white at a time.
			try {
				if (audioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE) {
					remoteViews.setImageViewResource(R.id.imageView12, R.drawable.settings_vibrate_on);
					remoteViews.setTextColor(R.id.textView12, Color.WHITE);
				} else {
					remoteViews.setImageViewResource(R.id.imageView12, R.drawable.settings_vibrate_off);
					remoteViews.setTextColor(R.id.textView12, Color.GRAY);
				}
			} catch (Exception e) {
			}

			// Auto-rotation is on only when isAutoRotateOn returns exactly 1; any other value
			// draws the tile as off.
			if (rotationHelper.isAutoRotateOn() == 1) {
				remoteViews.setImageViewResource(R.id.imageView13, R.drawable.settings_rotation_on);
				remoteViews.setTextColor(R.id.textView13, Color.WHITE);
			} else {
				remoteViews.setImageViewResource(R.id.imageView13, R.drawable.settings_rotation_off);
				remoteViews.setTextColor(R.id.textView13, Color.GRAY);
			}

			// Starts at 0, so a missing brightness-mode setting is read as manual mode and the
			// tile shows a level icon rather than the auto icon.
			int automatic = 0;
			try {
				automatic = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			// Any non-zero mode counts as automatic, not only the automatic constant.
			boolean isBrightOn = automatic != 0;
			String textBright = (automatic != 0) ? context.getString(R.string.list_detail_bright_mode_a) : context.getString(R.string.list_detail_bright_mode_b);
			// Stays 0 if the level setting is missing. The label then reads "0%" and, in manual
			// mode, the low icon is chosen.
			int brightnessLevel = 0;
			try {
				brightnessLevel = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			// Converts the stored 0 to 255 level to a whole percent with %.0f rounding. For
			// example, 128 / 255.0 * 100 = 50.196 gives "50%", and 255 gives "100%". The result is
			// appended to the mode text, such as "<mode>, 50%".
			String percentage = String.format("%.0f%%", brightnessLevel / 255.0 * 100.0);
			String textBrightSet = textBright + ", " + percentage;


			// In automatic mode the auto icon is shown at every level, but the label still carries
			// the stored manual level as a percentage.
			if (isBrightOn) {
				remoteViews.setImageViewResource(R.id.imageView14, R.drawable.settings_screen_auto);
				remoteViews.setTextViewText(R.id.textView14, textBrightSet);
			} else {
				// Manual levels map to three icons: 200 to 255 is high, 100 to 199 is mid, and
				// below 100 is low. For example, the 128 that SettingsServiceBright writes when
				// leaving auto mode shows the mid icon.
				if (brightnessLevel >= 200) {
					remoteViews.setImageViewResource(R.id.imageView14, R.drawable.settings_screen_high);
				} else if (brightnessLevel >= 100) {
					remoteViews.setImageViewResource(R.id.imageView14, R.drawable.settings_screen_mid);
				} else {
					remoteViews.setImageViewResource(R.id.imageView14, R.drawable.settings_screen_low);
				}
				remoteViews.setTextViewText(R.id.textView14, textBrightSet);
			}
			// The brightness label is white in both modes. Unlike the other tiles, it has no gray
			// off state.
			remoteViews.setTextColor(R.id.textView14, Color.WHITE);

			// This intent opens MainActivity. NEW_TASK is needed because it starts from outside an
			// activity, and CLEAR_TOP drops activities above an existing MainActivity in its task.
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// This single PendingIntent is shared by every tile that has no toggle service: GPS,
			// airplane mode, tile 15, and mobile data on SDK 22 and later.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			// Each tile binds the same PendingIntent to its image, its text and its enclosing
			// layout, so a tap anywhere on the tile counts. All services use request code 0, but
			// the intents name different service classes, so each getService call yields a
			// separate PendingIntent.
			PendingIntent togglePendingIntent = PendingIntent.getService(context, 0, new Intent(context, SettingsServiceWifi.class), 0);
			remoteViews.setOnClickPendingIntent(R.id.imageView01, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.textView01, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.linearLayout01, togglePendingIntent);

			// Below SDK 22 the mobile tile starts SettingsServiceMobile to toggle data directly.
			// From SDK 22 on, it opens MainActivity like the GPS tile.
			if (BuildInfo.sdkInt < 22) {
				PendingIntent mobileTogglePendingIntent = PendingIntent.getService(context, 0, new Intent(context, SettingsServiceMobile.class), 0);
				remoteViews.setOnClickPendingIntent(R.id.imageView02, mobileTogglePendingIntent);
				remoteViews.setOnClickPendingIntent(R.id.textView02, mobileTogglePendingIntent);
				remoteViews.setOnClickPendingIntent(R.id.linearLayout02, mobileTogglePendingIntent);
			} else {
				remoteViews.setOnClickPendingIntent(R.id.imageView02, pendingIntent);
				remoteViews.setOnClickPendingIntent(R.id.textView02, pendingIntent);
				remoteViews.setOnClickPendingIntent(R.id.linearLayout02, pendingIntent);
			}

			// Reassigning the variable is safe for earlier tiles, because each
			// setOnClickPendingIntent call has already recorded the PendingIntent it was given.
			togglePendingIntent = PendingIntent.getService(context, 0, new Intent(context, SettingsServiceBluetooth.class), 0);
			remoteViews.setOnClickPendingIntent(R.id.imageView03, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.textView03, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.linearLayout03, togglePendingIntent);

			remoteViews.setOnClickPendingIntent(R.id.imageView04, pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.textView04, pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.linearLayout04, pendingIntent);

			remoteViews.setOnClickPendingIntent(R.id.imageView05, pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.textView05, pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.linearLayout05, pendingIntent);

			togglePendingIntent = PendingIntent.getService(context, 0, new Intent(context, SettingsServiceRinger.class), 0);
			remoteViews.setOnClickPendingIntent(R.id.imageView11, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.textView11, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.linearLayout11, togglePendingIntent);

			togglePendingIntent = PendingIntent.getService(context, 0, new Intent(context, SettingsServiceVibrate.class), 0);
			remoteViews.setOnClickPendingIntent(R.id.imageView12, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.textView12, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.linearLayout12, togglePendingIntent);

			togglePendingIntent = PendingIntent.getService(context, 0, new Intent(context, SettingsServiceRotation.class), 0);
			remoteViews.setOnClickPendingIntent(R.id.imageView13, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.textView13, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.linearLayout13, togglePendingIntent);

			togglePendingIntent = PendingIntent.getService(context, 0, new Intent(context, SettingsServiceBright.class), 0);
			remoteViews.setOnClickPendingIntent(R.id.imageView14, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.textView14, togglePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.linearLayout14, togglePendingIntent);

			// Tile 15 has no state icon set in this method; it only opens MainActivity.
			remoteViews.setOnClickPendingIntent(R.id.imageView15, pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.textView15, pendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.linearLayout15, pendingIntent);

			// Only the single widget id passed in is updated. Any exception above lands in the
			// outer catch, so that widget keeps its previous views and no partial update is sent.
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs only. Nothing is cleared here, so the static helpers stay set after the last widget of
	 * this provider is removed.
	 */
	@Override  
	public void onDisabled(Context context) {
		AppLog.logInfo("WidgetProviderNew", "QuickSettings", "onDisabled()");
	}  
	  
	@Override       
	public void onEnabled(Context context) {
		AppLog.logInfo("WidgetProviderNew", "QuickSettings", "onEnabled()");
	}  
  
    /**
     * Catches intents sent to the widget and refreshes the widgets whose ids come with the intent.
     * @param context   The application context.
     * @param intent    The intent received.
     */
	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive is not called, so all dispatch happens here. Any intent whose extras
		// carry a non-empty widget-id array goes to onUpdate, whatever its action, and other
		// intents are only logged.
		appContext = context;
		
		AppLog.logDebug("WidgetProviderNew", "QuickSettings", "onReceive() - action : "+intent.getAction());
		
		Bundle extras = intent.getExtras();
		AppLog.logDebug("WidgetProviderNew", "QuickSettings", "nReceive() - extras : "+extras);
		if(extras!=null){
			// getIntArray gives null when the key is absent. Both null and empty arrays are
			// skipped, so no redraw happens for them.
			int[] appWidgetIds= extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if(appWidgetIds != null && appWidgetIds.length > 0) {
				// The ids are passed on, but onUpdate itself redraws every id bound to this
				// provider rather than only these.
				this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
			}
		}
		
	}

    /**
     * Called when the widget is updated.
     * @param context   The application context
     * @param appWidgetManager  The widget manager to display the widget
     * @param appWidgetIds  The widget Ids
     */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AppLog.logInfo("WidgetProviderNew", "QuickSettings", "onUpdate()");

		appContext = context;
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		try {
			// The ids are looked up from the provider's own ComponentName instead of using
			// appWidgetIds. Every placed instance is therefore redrawn on any update, even when
			// the caller named only some of them.
			int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

			// Each displayWidget call rebuilds the static helpers, so with several widgets the
			// helpers are created once per widget.
			for(int i=0; i<widgetIds.length; i++) {
				displayWidget(context, appWidgetManager, widgetIds[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Analytics has its own try after the redraw loop, so a tracking failure cannot stop
			// the widgets from updating. A new tracker is built from R.xml.analytics_config on
			// each call, and it sends one screen view per onUpdate.
			Tracker tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.analytics_config);
	        AppLog.logInfo("WidgetProviderNew", "QuickSettings", "widgetDisplay()QuickSettings#WidgetProviderNew");
			tracker.setScreenName("QuickSettings#WidgetProviderNew");
	        tracker.send(new HitBuilders.ScreenViewBuilder().build());
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * These helper fields are written only by displayWidget. Each nested service declares its own
	 * field of the same name, which hides these inside that service.
	 */
	private static WifiController wifiHelper;	
	private static MobileDataController mobileDataHelper;
	private static BluetoothToggle bluetoothHelper;	
	private static GpsToggle gpsHelper;
	private static AirplaneModeToggle airplaneHelper;	
	private static AudioManager audioManager;
	private static RotationToggle rotationHelper;

	
	/**
	 * Started by the Wi-Fi tile's PendingIntent. Each start reads the current Wi-Fi state and
	 * flips it, so two quick taps turn Wi-Fi off and on again.
	 */
	public static final class SettingsServiceWifi extends Service {
		
		/**
		 * Set in onCreate, which runs before the first onStartCommand of each service instance, so
		 * it is non-null when the toggle runs.
		 */
		private static WifiController wifiHelper;
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceWifi onStartCommand()");
			
			// Selects the toast text that matches the new state: off after disabling, on after
			// enabling.
			int messageId = 0;
			if (wifiHelper.isEnabled()) {
				wifiHelper.disable();
				
				messageId = R.string.toast_turn_off_wifi;
			} else {
				
				wifiHelper.enable();
				
				messageId = R.string.toast_turn_on_wifi;
			}
			
			Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();

			// new Handler() binds to the thread running onStartCommand, the main thread, so both
			// refreshes run there. Redrawing at 5 s and again at 15 s means a state change that
			// finishes between the two is shown by the second refresh.
			Handler firstRefreshHandler = new Handler();
			firstRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceWifi 1");

					try {
						// All three widget kinds are redrawn in order. If one throws, the rest of
						// that round is skipped without a trace, and the later round tries again.
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}

				}
			}, 5000);

			Handler secondRefreshHandler = new Handler();
			secondRefreshHandler.postDelayed(new Runnable() {
				public void run() {

					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceWifi 2");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 15000);

			// stopSelf runs right after scheduling. The posted runnables stay queued on the main
			// looper and still fire after the service stops, as long as the process lives.
			stopSelf();
	    	return START_STICKY;
		}
		
		@Override
		public void onCreate() {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceWifi onCreate()");
			
			super.onCreate();
			
			// The helper is built from the application context so it does not hold on to the
			// service instance.
			wifiHelper = new WifiController(getApplicationContext());
		}

		@Override
		public IBinder onBind(Intent intent) {
			// These services are only started through PendingIntents and never bound, so binding
			// returns null.
			return null;
		}

		@Override
		public boolean onUnbind(Intent intent) {
			return false;
		}
	}
	
	public static final class SettingsServiceMobile extends Service {
		
		/**
		 * Hides the outer static of the same name. It is set in onCreate before the first
		 * onStartCommand.
		 */
		private static MobileDataController mobileDataHelper;
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceMobile onStartCommand()");
			
			int messageId = 0;
			// Uses setEnabled with the opposite of the current state. This service is reached only
			// from the mobile tile on SDK versions below 22.
			if (mobileDataHelper.isEnabled()) {
				AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsService1 here:"+12);
				mobileDataHelper.setEnabled(false);
				
				messageId = R.string.toast_turn_off_mobiledata;
			} else {
				AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsService1 here:"+11);	
				mobileDataHelper.setEnabled(true);
				
				messageId = R.string.toast_turn_on_mobiledata;
			}
			
			Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();
			
			// Uses the same two-step refresh as the Wi-Fi service, at 5 s and at 15 s.
			Handler firstRefreshHandler = new Handler();
			firstRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceMobile 1");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 5000);

			Handler secondRefreshHandler = new Handler();
			secondRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceMobile 2");
					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 15000);
			
			stopSelf();
	    	return START_STICKY;
		}
		
		@Override
		public void onCreate() {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceMobile onCreate()");
			
			super.onCreate();
			
			mobileDataHelper = new MobileDataController(getApplicationContext());
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public boolean onUnbind(Intent intent) {
			return false;
		}
	}
	
	/**
	 * Started by the Bluetooth tile. It flips Bluetooth from its current state and then refreshes
	 * the widgets twice like the other services.
	 */
	public static final class SettingsServiceBluetooth extends Service {
		
		private static BluetoothToggle bluetoothHelper;
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceBluetooth onStartCommand()");
			
			int messageId = 0;
			// The state is read at tap time through the helper, so the toggle direction matches
			// the device and not the icon the widget last drew.
			if (bluetoothHelper.isBluetoothOn()) {
				bluetoothHelper.disableBluetooth();
				
				messageId = R.string.toast_turn_off_bluetooth;
			} else {
				bluetoothHelper.enableBluetooth();
				
				messageId = R.string.toast_turn_on_bluetooth;
			}
			
			Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();
			
			Handler firstRefreshHandler = new Handler();
			firstRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceBluetooth 1");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 5000);

			Handler secondRefreshHandler = new Handler();
			secondRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceBluetooth 2");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 15000);
			
			stopSelf();
	    	return START_STICKY;
		}
		
		@Override
		public void onCreate() {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceBluetooth onCreate()");
			
			super.onCreate();
			
			bluetoothHelper = new BluetoothToggle(getApplicationContext());
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public boolean onUnbind(Intent intent) {
			return false;
		}
	}
	
	/**
	 * Started by the ringer tile. The helper is the system AudioManager obtained in onCreate.
	 */
	public static final class SettingsServiceRinger extends Service {
		
		private static AudioManager audioManager;
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceRinger onStartCommand()");
			
			// The ringer change and its toast share one try. If either fails, no toast is shown,
			// but the refreshes below are still scheduled.
			try {
				int messageId = 0;
				// Normal goes to silent; any other mode, vibrate included, goes to normal.
				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)  {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					
					messageId = R.string.toast_turn_off_ringer;
				} else {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					
					messageId = R.string.toast_turn_on_ringer;
				}
				
				Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
			
			Handler firstRefreshHandler = new Handler();
			firstRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceRinger 1");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 5000);

			Handler secondRefreshHandler = new Handler();
			secondRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceRinger 2");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 15000);
			
			stopSelf();
	    	return START_STICKY;
		}
		
		@Override
		public void onCreate() {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceRinger onCreate()");
			
			super.onCreate();
			
			// Fetched from the service's own context once per service instance, before the first
			// onStartCommand.
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public boolean onUnbind(Intent intent) {
			return false;
		}
	}
	
	/**
	 * Started by the vibrate tile. It works on the same ringer mode as SettingsServiceRinger, so
	 * the two tiles affect each other.
	 */
	public static final class SettingsServiceVibrate extends Service {
		
		private static AudioManager audioManager;
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceVibrate onStartCommand()");
			
			try {
				int messageId = 0;
				// Vibrate goes to normal; normal and silent both go to vibrate. Leaving vibrate
				// reuses the ringer-on toast text, and entering vibrate reuses the ringer-off
				// text.
				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					
					messageId = R.string.toast_turn_on_ringer;
				} else {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					
					messageId = R.string.toast_turn_off_ringer;
				}
				
				Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
			
			Handler firstRefreshHandler = new Handler();
			firstRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceVibrate 1");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 5000);

			Handler secondRefreshHandler = new Handler();
			secondRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceVibrate 2");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 15000);
			
			stopSelf();
	    	return START_STICKY;
		}
		
		@Override
		public void onCreate() {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceVibrate onCreate()");
			
			super.onCreate();
			
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public boolean onUnbind(Intent intent) {
			return false;
		}
	}
	
	public static final class SettingsServiceRotation extends Service {

		/**
		 * Unlike the other services, the helper here is an instance field. It is created in
		 * onCreate for each service instance.
		 */
		private RotationToggle rotationHelper;
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceRotation onStartCommand()");
			
			try {
				int messageId = 0;
				// Uses the same exactly-1 rule as displayWidget, so any other value is taken as
				// off and this tap turns auto-rotation on.
				if (rotationHelper.isAutoRotateOn()==1) {
					rotationHelper.setAutoRotate(false);

					messageId = R.string.toast_turn_off_rotation;
				} else {
					rotationHelper.setAutoRotate(true);

					messageId = R.string.toast_turn_on_rotation;
				}
				
				Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
			
			Handler firstRefreshHandler = new Handler();
			firstRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceRotation 1");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 5000);

			Handler secondRefreshHandler = new Handler();
			secondRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceRotation 2");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 15000);
			
			stopSelf();
	    	return START_STICKY;
		}
		
		@Override
		public void onCreate() {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceRotation onCreate()");
			
			super.onCreate();
			rotationHelper = new RotationToggle(getApplicationContext());
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public boolean onUnbind(Intent intent) {
			return false;
		}
	}
	
	/**
	 * Keeps no helper. It reads and writes the system brightness settings directly through the
	 * content resolver.
	 */
	public static final class SettingsServiceBright extends Service {
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceRotation onStartCommand()");
			try {
				//0 user brightness
				int automatic = 0;
				try {
					// If the mode setting is missing, automatic stays 0. The tap is then treated
					// as coming from manual mode and switches to automatic.
					automatic = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE);
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
				
				int messageId = 0;
				boolean isBrightOn = automatic != 0;
				// Leaving automatic mode sets manual mode with a fixed level of 128, about 50% of
				// 255, so the manual level is predictable.
				// The toast comes after the writes, so a refused write shows none.
				if (isBrightOn) {
					messageId = R.string.toast_turn_off_autobrightness;
					
					Settings.System.putInt(getContentResolver(), 
			                Settings.System.SCREEN_BRIGHTNESS_MODE, 
			                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, 128);

					Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();

					// A service has no window: DummyBrightnessActivity applies 0.5f, the
					// window-level counterpart of the 128 written above.
					Intent launchIntent = new Intent(getApplicationContext(), DummyBrightnessActivity.class);
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The level is passed under the key "brightness value" as a float from 0 to 1,
					// and 0.5f matches the 128 written above.
					launchIntent.putExtra("brightness value", 0.5f);
					startActivity(launchIntent);
				} else {
					messageId = R.string.toast_turn_on_autobrightness;
					
					// Switching to automatic leaves the stored manual level as it was. The widget
					// label keeps showing that level's percentage next to the auto icon.
					Settings.System.putInt(getContentResolver(), 
			                Settings.System.SCREEN_BRIGHTNESS_MODE, 
			                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

					Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
			}
			
			// The refresh posts sit outside the outer try, so they are scheduled even when a
			// settings write throws.
			Handler firstRefreshHandler = new Handler();
			firstRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceBright 1");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 5000);

			Handler secondRefreshHandler = new Handler();
			secondRefreshHandler.postDelayed(new Runnable() {
				public void run() {
					AppLog.logInfo("WidgetProviderNew", "QuickSettings", "handler.postDelayed SettingsServiceBright 2");

					try {
						CommonUtils.updateWidget01(getApplicationContext());
						CommonUtils.updateWidget02(getApplicationContext());
						CommonUtils.updateWidgetNew(getApplicationContext());
					}catch (Exception e) {
					}
				}
			}, 15000);
			
			stopSelf();
	    	return START_STICKY;
		}
		
		@Override
		public void onCreate() {
			AppLog.logInfo("WidgetProviderNew", "QuickSettings", "SettingsServiceRotation onCreate()");
			
			// No helper is created because onStartCommand reads the settings directly each time.
			super.onCreate();
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public boolean onUnbind(Intent intent) {
			return false;
		}
	}
}
