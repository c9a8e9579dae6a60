/*
 * A dialog-style screen with OK and Cancel buttons. OK writes fixed values for two keys in the
 * default shared preferences, shows a toast and closes the screen. Cancel only closes it. onCreate
 * must run first because it loads the preferences that restoreDefaults edits and builds the
 * tracker that onResume uses to send a screen-view hit on every resume.
 */
package com.tordaro.SmartQuickSettingsxiaomi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

public class RestoreDefaultsDialog extends Activity implements View.OnClickListener {
	SharedPreferences prefs;

	String kind;
	int colorTitle;
	int colorContent;

	// Google Analytics tracker
	GoogleAnalytics analytics;
	Tracker tracker;
	Context appContext;

	private Button okButton;
	private Button cancelButton;

	/**
	 * Sets the status-bar integration key to the string "2" and the background colour key to the
	 * int -1, then commits. If any exception is thrown, it is caught and dropped, so no toast
	 * appears.
	 */
	private void restoreDefaults() {
		AppLog.logInfo("RestoreDefaultsDialog", "QuickSettings", "clearAllAppUsageData()");
		try {
			// Restore shared preferences
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("PREFERENCE_STATUSBAR_INTEGRATION", "2");
			editor.putInt("PREFERENCE_BACKGROUND_COLOR", -1);

			// commit writes synchronously and returns a boolean, which is ignored here. The toast
			// shows whenever commit does not throw.
			editor.commit();
			Toast.makeText(getBaseContext(), "Succeeded!", Toast.LENGTH_LONG).show();
		} catch(Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. A view with any other id does nothing.
		switch (v.getId()) {
		case R.id.btnOk:
			restoreDefaults();
			// falls through: close the dialog after restoring
		case R.id.btnCancel:
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo("RestoreDefaultsDialog", "QuickSettings", "onCreate()");
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.restore_defaults_dialog);

		// The default preferences are the same store that the other screens read, for example the
		// background theme key in SoundSettings.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		kind = getIntent().getStringExtra("kind");

		okButton = (Button) findViewById(R.id.btnOk);
		cancelButton = (Button) findViewById(R.id.btnCancel);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		appContext = getApplicationContext();
		analytics = GoogleAnalytics.getInstance(appContext);
		// The tracker is created here and used in onResume. The lifecycle always runs onCreate
		// before onResume, so the tracker is set by then.
		tracker = analytics.newTracker(R.xml.analytics_config);
	}

	@Override
	protected void onDestroy() {
		AppLog.logInfo("RestoreDefaultsDialog", "QuickSettings", "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AppLog.logInfo("RestoreDefaultsDialog", "QuickSettings", "onPause()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AppLog.logInfo("RestoreDefaultsDialog", "QuickSettings", "onResume()");
		super.onResume();

		AppLog.logInfo("RestoreDefaultsDialog", "QuickSettings", "preferenceColorTitle get: " + colorTitle);
		AppLog.logInfo("RestoreDefaultsDialog", "QuickSettings", "preferenceColorContent get: " + colorContent);

		// Google Analytics
		AppLog.logInfo("RestoreDefaultsDialog", "QuickSettings", "onResume()" + "QuickSettings#RestoreDefaultsDialog");
        // The screen name stays on the tracker, so it applies to the screen-view hit built on the
        // next line and to any later hits.
        tracker.setScreenName("QuickSettings#RestoreDefaultsDialog");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStop() {
		AppLog.logInfo("RestoreDefaultsDialog", "QuickSettings", "onStop()");
		super.onStop();
	}
}
