/*
 * Builds the main screen and keeps it in step with the device. onCreate binds each of the four
 * toggles to its logo, radio group and detail text, routes the listed ids to onClick, seeds the
 * schedule code table and starts AutoScheduleServiceStarter. onResume then rereads every toggle,
 * repaints the saved background color and, when the setting exists, sends the status bar settings
 * to StatusBarReceiver. onResume, onClick and the color callback all use the preferences, layout,
 * toggles and tracker that onCreate sets up, so they rely on onCreate having run first.
 */
package com.tordaro.SmartQuickSettingsxiaomi;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordaro.SmartQuickSettingsxiaomi.activity.AddScheduleActivity;
import com.tordaro.SmartQuickSettingsxiaomi.activity.RestoreDefaultsDialog;
import com.tordaro.SmartQuickSettingsxiaomi.activity.SmartAppsActivity;
import com.tordaro.SmartQuickSettingsxiaomi.classes.AirplaneModeToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.BluetoothToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.ColorPickerDialog;
import com.tordaro.SmartQuickSettingsxiaomi.classes.GpsToggle;
import com.tordaro.SmartQuickSettingsxiaomi.classes.RotationToggle;
import com.tordaro.SmartQuickSettingsxiaomi.db.DbManager;
import com.tordaro.SmartQuickSettingsxiaomi.service.AutoScheduleServiceStarter;
import com.tordaro.SmartQuickSettingsxiaomi.service.StatusBarReceiver;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;
import com.tordaro.SmartQuickSettingsxiaomi.util.SettingsIntents;

import java.util.ArrayList;

/**
 * The app's start: one row for each of airplane mode, Bluetooth, GPS and auto-rotate, and the
 * entries to the other screens. A user's tap on a row's On or Off counts as a choice; a row redrawn
 * by its toggle does not, as RadioGroup.check sends no click.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
		ColorPickerDialog.Listener {

	/**
	 * Tag passed with every AppLog and DbManager call made from this screen.
	 */
	private static final String CLASS_NAME = "MainActivity";
	/**
	 * Matched in onActivityResult to recognise the add-schedule screen's answer.
	 */
	private static final int REQUEST_ADD_SCHEDULE = 1;

	/**
	 * Read in onResume and onClick, and written by onColorSelected.
	 */
	SharedPreferences preferences;
	Tracker tracker;
	/**
	 * The view whose background shows the chosen color.
	 */
	View mainLayout;

	AirplaneModeToggle airplaneToggle;
	BluetoothToggle bluetoothToggle;
	GpsToggle gpsToggle;
	RotationToggle rotationToggle;

	/**
	 * The scheduled items' query selects only codes listed in tb_auto_schedule_list, so the list
	 * is filled from the codes the app can run while it is empty.
	 */
	private void fillAutoScheduleList() {
		// A failed moveToFirst leaves empty false, so nothing is seeded. A count of 5 also returns
		// early; only a count of exactly 0 leads to the insert, so repeated onCreate calls never
		// add duplicates.
		DbManager dbManager = DbManager.getInstance(this);
		Cursor cs = dbManager.rawQuery(CLASS_NAME, "select count(*) from tb_auto_schedule_list", null);
		boolean empty = cs.moveToFirst() && cs.getInt(0) == 0;
		// The count cursor is closed before the insert opens a write.
		cs.close();
		if (!empty) {
			return;
		}

		ArrayList<ContentValues> rows = new ArrayList<>();
		// Each code in R.array.auto_schedule_code becomes one row with IS_USE "Y", stamped with
		// the time it was built.
		for (String code : getResources().getStringArray(R.array.auto_schedule_code)) {
			ContentValues cv = new ContentValues();
			cv.put("SCHEDULE_CODE", code);
			cv.put("REG_DATE", System.currentTimeMillis());
			cv.put("IS_USE", "Y");
			rows.add(cv);
		}
		dbManager.insertRows(CLASS_NAME, "tb_auto_schedule_list", rows);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo(CLASS_NAME, "QuickSettings", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mainLayout = findViewById(R.id.main_layout);

		airplaneToggle = new AirplaneModeToggle(this);
		// Each bind takes an array; this screen passes one view per toggle.
		airplaneToggle.bindLogoViews(new ImageView[] { (ImageView) findViewById(R.id.imageLogoAirplane) });
		airplaneToggle.bindToggleGroups(new RadioGroup[] { (RadioGroup) findViewById(R.id.toggleSettingAirplane) });
		airplaneToggle.bindDetailViews(new TextView[] { (TextView) findViewById(R.id.textDetailAirplane) });

		bluetoothToggle = new BluetoothToggle(this);
		bluetoothToggle.bindLogoViews(new ImageView[] { (ImageView) findViewById(R.id.imageLogoBluetooth) });
		bluetoothToggle.bindToggleGroups(new RadioGroup[] { (RadioGroup) findViewById(R.id.toggleSettingBluetooth) });
		bluetoothToggle.bindDetailViews(new TextView[] { (TextView) findViewById(R.id.textDetailBluetooth) });

		gpsToggle = new GpsToggle(this);
		gpsToggle.bindLogoViews(new ImageView[] { (ImageView) findViewById(R.id.imageLogoGps) });
		gpsToggle.bindToggleGroups(new RadioGroup[] { (RadioGroup) findViewById(R.id.toggleSettingGps) });
		gpsToggle.bindDetailViews(new TextView[] { (TextView) findViewById(R.id.textDetailGps) });

		rotationToggle = new RotationToggle(this);
		rotationToggle.bindLogoViews(new ImageView[] { (ImageView) findViewById(R.id.imageLogoRotation) });
		rotationToggle.bindToggleGroups(new RadioGroup[] { (RadioGroup) findViewById(R.id.toggleSettingRotation) });
		rotationToggle.bindDetailViews(new TextView[] { (TextView) findViewById(R.id.textDetailRotation) });

		// Only these ids reach onClick. Each must exist in R.layout.main, because
		// setOnClickListener on a missing view throws a NullPointerException.
		int[] clickableIds = { R.id.toggleSettingAirplaneOn, R.id.toggleSettingAirplaneOff,
				R.id.toggleSettingBluetoothOn, R.id.toggleSettingBluetoothOff,
				R.id.toggleSettingGpsOn, R.id.toggleSettingGpsOff,
				R.id.toggleSettingRotationOn, R.id.toggleSettingRotationOff,
				R.id.buttonSoundSettings, R.id.buttonVibrateSettings, R.id.buttonSmartApps,
				R.id.buttonRestoreDefaults, R.id.buttonAddSchedule, R.id.buttonBackgroundColor };
		for (int id : clickableIds) {
			findViewById(id).setOnClickListener(this);
		}

		fillAutoScheduleList();
		startService(new Intent(this, AutoScheduleServiceStarter.class));

		// Created last in onCreate and first used in onResume, which the lifecycle always runs
		// afterwards.
		tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker(R.xml.analytics_config);
	}

	@Override
	protected void onResume() {
		AppLog.logInfo(CLASS_NAME, "QuickSettings", "onResume()");
		super.onResume();

		// Rereading every state on each resume picks up changes made elsewhere, for example on the
		// airplane mode page that onClick opens.
		airplaneToggle.refresh();
		bluetoothToggle.refresh();
		gpsToggle.refresh();
		rotationToggle.refresh();

		// -1 is opaque white, the value Restore defaults writes.
		mainLayout.setBackgroundColor(preferences.getInt("PREFERENCE_BACKGROUND_COLOR", -1));

		// Only when the status bar setting has been saved. Both values are stored as strings and
		// parsed: a stored "2" is sent as status 2, and a missing appearance falls back to "0". A
		// value that is not a number makes parseInt throw.
		if (preferences.contains("PREFERENCE_STATUSBAR_INTEGRATION")) {
			// StatusBarReceiver reads the extra key as spelled, "appearence".
			Intent intent = new Intent("com.tordaro.SmartQuickSettingsxiaomi.UPDATE_STATUSBAR_INTEGRATION");
			intent.setClass(this, StatusBarReceiver.class);
			intent.putExtra("status", Integer.parseInt(preferences.getString("PREFERENCE_STATUSBAR_INTEGRATION", "-1")));
			intent.putExtra("appearence", Integer.parseInt(preferences.getString("PREFERENCE_APPEARANCE", "0")));
			intent.putExtra("inversed", preferences.getBoolean("PREFERENCE_INVERSE_VIEW_COLOR", false));
			sendBroadcast(intent);
		}

		AppLog.logInfo(CLASS_NAME, "QuickSettings", "onResume()" + "QuickSettings#MainActivity");
		// A screen view hit is sent on every resume, not only the first.
		tracker.setScreenName("QuickSettings#MainActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// An app may not switch airplane mode or GPS, so both open the system's page instead.
		case R.id.toggleSettingAirplaneOn:
		case R.id.toggleSettingAirplaneOff:
			startActivity(SettingsIntents.airplaneModeIntent);
			break;
		case R.id.toggleSettingGpsOn:
		case R.id.toggleSettingGpsOff:
			startActivity(SettingsIntents.locationSettingsIntent);
			break;
		// The Bluetooth row is redrawn by the adapter's state broadcast.
		case R.id.toggleSettingBluetoothOn:
			bluetoothToggle.enableBluetooth();
			break;
		case R.id.toggleSettingBluetoothOff:
			bluetoothToggle.disableBluetooth();
			break;
		case R.id.toggleSettingRotationOn:
		case R.id.toggleSettingRotationOff:
			// Both ids share one case; the comparison turns On into true and Off into false.
			rotationToggle.setAutoRotate(view.getId() == R.id.toggleSettingRotationOn);
			// This row is redrawn right after the write, since no broadcast handles it the way the
			// Bluetooth row's does.
			rotationToggle.refresh();
			break;
		case R.id.buttonSoundSettings:
			startActivity(SettingsIntents.soundSettingsIntent);
			break;
		case R.id.buttonVibrateSettings:
			startActivity(SettingsIntents.vibrateSettingsIntent);
			break;
		case R.id.buttonSmartApps:
			startActivity(new Intent(this, SmartAppsActivity.class));
			break;
		case R.id.buttonRestoreDefaults:
			startActivity(new Intent(this, RestoreDefaultsDialog.class));
			break;
		case R.id.buttonAddSchedule:
			// The answer comes back through onActivityResult with REQUEST_ADD_SCHEDULE.
			startActivityForResult(new Intent(this, AddScheduleActivity.class), REQUEST_ADD_SCHEDULE);
			break;
		case R.id.buttonBackgroundColor:
			// The dialog opens on the saved color, or white (-1) if none is saved, and reports
			// back to this activity through the Listener methods.
			new ColorPickerDialog(this, preferences.getInt("PREFERENCE_BACKGROUND_COLOR", -1), this).show();
			break;
		default:
			break;
		}
	}

	/**
	 * A new schedule item's alarm is registered at once by setting the alarms going again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled add screen leaves the alarms as they are.
		if (requestCode == REQUEST_ADD_SCHEDULE && resultCode == RESULT_OK) {
			startService(new Intent(this, AutoScheduleServiceStarter.class));
		}
	}

	@Override
	public void onColorSelected(ColorPickerDialog dialog, int color) {
		// apply writes in the background, so the layout is repainted at once instead of waiting
		// for the next onResume, which then reads the same value.
		preferences.edit().putInt("PREFERENCE_BACKGROUND_COLOR", color).apply();
		mainLayout.setBackgroundColor(color);
	}

	/**
	 * Cancelling leaves both the saved color and the background unchanged.
	 */
	@Override
	public void onDialogCancelled(ColorPickerDialog dialog) {
	}
}
