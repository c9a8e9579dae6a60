/*
 * A menu of twelve tappable links. onCreate finds each link and registers this activity as its
 * click listener. onClick tells the links apart by view id and calls the matching static
 * AppLauncher method with this activity as context. After a launch it applies a fade/hold
 * transition, except for the share link and unknown ids, which return early. Pressing back
 * finishes the screen with the same transition. onCreate also builds the analytics tracker, and
 * onResume uses it to send a screen-view hit each time the screen returns.
 */
package com.tordaro.SmartQuickSettingsxiaomi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLauncher;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

public class SmartAppsActivity extends Activity implements View.OnClickListener {

	SharedPreferences prefs;

	/**
	 * These fields are filled in onCreate only so listeners can be attached. onClick matches on
	 * view ids, not on these references.
	 */
	LinearLayout currencyConverterLink;
	LinearLayout appManagerLink;
	LinearLayout fileManagerLink;
	LinearLayout notesLink;
	LinearLayout quickSettingsLink;
	LinearLayout translateLink;
	LinearLayout smartCalculatorLink;
	LinearLayout smartCameraLink;
	LinearLayout dDayManagerLink;
	LinearLayout policeSirenLink;
	LinearLayout passwordManagerLink;
	LinearLayout appShareLink;

	// Google Analytics tracker
	GoogleAnalytics analytics;
	Tracker tracker;
	Context appContext;

	@Override
	public void onBackPressed() {
		// Finishing first and then calling overridePendingTransition is the order the platform
		// needs for the exit animation to apply to this finish.
		this.finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	@Override
	public void onClick(View v) {
		// Each launcher case breaks out of the switch so that the shared transition after it runs.
		switch (v.getId()) {
			case R.id.linearLinkAppManager:
				AppLauncher.openUninstaller(this);
				break;
			case R.id.linearLinkFileManager:
				AppLauncher.openFileManager(this);
				break;
			case R.id.linearLinkNotes:
				AppLauncher.openNotepad(this);
				break;
			case R.id.linearLinkQuickSettings:
				AppLauncher.openQuickSettings(this);
				break;
			case R.id.linearLinkCurrencyConverter:
				AppLauncher.openCurrencyConverter(this);
				break;
			case R.id.linearLinkTranslateFree:
				AppLauncher.openTranslator(this);
				break;
			case R.id.linearLinkSmartCalculator:
				AppLauncher.openCalculator(this);
				break;
			case R.id.linearLinkSmartCamera:
				AppLauncher.openCamera(this);
				break;
			case R.id.linearLinkDDayManager:
				AppLauncher.openDday(this);
				break;
			case R.id.linearLinkPoliceSiren:
				AppLauncher.openPoliceSiren(this);
				break;
			case R.id.linearLinkPasswordManager:
				AppLauncher.openPasswordManager(this);
				break;
			// Sharing returns instead of breaking, so no fade/hold animation is set for whatever
			// the share call opens.
			case R.id.linearLinkAppShare:
				AppLauncher.shareApp(this);
				return;
			// Clicks from views without a known id return without launching anything or changing
			// transitions.
			default:
				return;
		}

		// The animation only takes effect if the AppLauncher call just made started or finished an
		// activity. Otherwise nothing changes.
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo("SmartAppsActivity", "QuickSettings", "onCreate");
		super.onCreate(savedInstanceState);

		// This must come before setContentView, which is why it sits above the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The application context, not the activity, is given to the analytics singleton, so the
		// analytics instance is not tied to this screen's lifetime.
		appContext = getApplicationContext();
		setContentView(R.layout.smart_apps);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		currencyConverterLink = (LinearLayout) findViewById(R.id.linearLinkCurrencyConverter);
		appManagerLink = (LinearLayout) findViewById(R.id.linearLinkAppManager);
		fileManagerLink = (LinearLayout) findViewById(R.id.linearLinkFileManager);
		notesLink = (LinearLayout) findViewById(R.id.linearLinkNotes);
		quickSettingsLink = (LinearLayout) findViewById(R.id.linearLinkQuickSettings);
		translateLink = (LinearLayout) findViewById(R.id.linearLinkTranslateFree);
		smartCalculatorLink = (LinearLayout) findViewById(R.id.linearLinkSmartCalculator);
		smartCameraLink = (LinearLayout) findViewById(R.id.linearLinkSmartCamera);
		dDayManagerLink = (LinearLayout) findViewById(R.id.linearLinkDDayManager);
		policeSirenLink = (LinearLayout) findViewById(R.id.linearLinkPoliceSiren);
		passwordManagerLink = (LinearLayout) findViewById(R.id.linearLinkPasswordManager);
		appShareLink = (LinearLayout) findViewById(R.id.linearLinkAppShare);

		// All twelve links share one listener, this activity, and onClick separates them by id.
		currencyConverterLink.setOnClickListener(this);
		appManagerLink.setOnClickListener(this);
		fileManagerLink.setOnClickListener(this);
		notesLink.setOnClickListener(this);
		quickSettingsLink.setOnClickListener(this);
		translateLink.setOnClickListener(this);
		smartCalculatorLink.setOnClickListener(this);
		smartCameraLink.setOnClickListener(this);
		dDayManagerLink.setOnClickListener(this);
		policeSirenLink.setOnClickListener(this);
		passwordManagerLink.setOnClickListener(this);
		appShareLink.setOnClickListener(this);

		analytics = GoogleAnalytics.getInstance(appContext);
		// The tracker is configured from an XML resource and is used in onResume, which the
		// lifecycle always runs after onCreate.
		tracker = analytics.newTracker(R.xml.analytics_config);
	}

	@Override
	protected void onDestroy() {
		AppLog.logInfo("SmartAppsActivity", "QuickSettings", "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AppLog.logInfo("SmartAppsActivity", "QuickSettings", "onPause()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		AppLog.logInfo("SmartAppsActivity", "QuickSettings", "onResume()");
		super.onResume();

		// Google Analytics
		AppLog.logInfo("SmartAppsActivity", "QuickSettings", "onResume()" + "QuickSettings#SmartAppsActivity");
        // The screen name is set before the hit is built, so the hit is reported under this
        // screen.
        tracker.setScreenName("QuickSettings#SmartAppsActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStart() {
		// Only logs the lifecycle step and then defers to the platform.
		AppLog.logInfo("SmartAppsActivity", "QuickSettings", "onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		AppLog.logInfo("SmartAppsActivity", "QuickSettings", "onStop()");
		super.onStop();
	}
}
