/*
 * Holds ready-made intents for system settings screens and two of the app's own activities, as
 * shared static instances. Some use public Settings actions; others name a specific
 * com.android.settings class, which resolves only if that activity exists on the device. Because
 * every caller gets the same Intent object, adding extras or flags to one changes it for all later
 * users.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

public class SettingsIntents {

	/**
	 * This is the only system settings intent without FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, so the
	 * screen it opens stays in the recents list.
	 */
	public final static Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);

	public final static Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	/**
	 * This intent names the activity class explicitly instead of using a public action, so it
	 * fails with ActivityNotFoundException where that class is absent.
	 */
	public final static Intent dataUsageIntent = new Intent()
			.setComponent(new ComponentName("com.android.settings", 
					"com.android.settings.Settings$DataUsageSummaryActivity"))
			.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent bluetoothSettingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent airplaneModeIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	/**
	 * This intent targets the app's own SoundSettings activity by package and class name. It
	 * carries no recents flag.
	 */
	public final static Intent soundSettingsIntent = new Intent()
			.setClassName("com.tordaro.SmartQuickSettingsxiaomi", 
					"com.tordaro.SmartQuickSettingsxiaomi.activity.SoundSettings");

	public final static Intent vibrateSettingsIntent = new Intent()
			.setClassName("com.tordaro.SmartQuickSettingsxiaomi", 
					"com.tordaro.SmartQuickSettingsxiaomi.activity.VibrateSettings");

	/**
	 * displayIntent1 to displayIntent4 are separate instances with the same action and flag, so
	 * changing one does not change the others.
	 */
	public final static Intent displayIntent1 = new Intent(Settings.ACTION_DISPLAY_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent displayIntent2 = new Intent(Settings.ACTION_DISPLAY_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent syncSettingsIntent = new Intent(Settings.ACTION_SYNC_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent displayIntent3 = new Intent(Settings.ACTION_DISPLAY_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	/**
	 * Like the other component-named intents below, this one depends on the class existing in the
	 * settings package. A public-action intent such as displayIntent2 can be passed alongside it
	 * to a launch helper as a fallback.
	 */
	public final static Intent tetherSettingsIntent = new Intent()
			.setComponent(new ComponentName("com.android.settings", 
					"com.android.settings.TetherSettings"))
			.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent localeSettingsIntent = new Intent(Settings.ACTION_LOCALE_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent languageSettingsIntent = new Intent()
			.setComponent(new ComponentName("com.android.settings", 
					"com.android.settings.LanguageSettings"))
					.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent dateSettingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent displayIntent4 = new Intent(Settings.ACTION_DISPLAY_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent screenDisplayIntent = new Intent()
			.setComponent(new ComponentName("com.android.settings", 
					"com.android.settings.ScreenDisplay"))
					.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent displaySettingsIntent = new Intent()
			.setComponent(new ComponentName("com.android.settings", 
					"com.android.settings.DisplaySettings"))
					.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent powerUsageIntent = new Intent()
			.setComponent(new ComponentName("com.android.settings", 
					"com.android.settings.fuelgauge.PowerUsageSummary"))
					.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent batteryInfoIntent = new Intent()
			.setComponent(new ComponentName("com.android.settings", 
					"com.android.settings.BatteryInfo"))
					.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	public final static Intent deviceInfoIntent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
	.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
}
