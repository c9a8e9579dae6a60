/*
 * Lets the user build one scheduled action from three choices: an action, one or more weekdays and
 * a time of day. Tapping a row, its value view or its header view routes through onClick to a
 * picker. The picker writes the choice into a field and into the matching TextView. OK checks that
 * all three choices are set, inserts a row into tb_my_scheduled_item and returns the new row id, a
 * derived request code and the time to the caller as the activity result. onCreate also chooses
 * the banner source from a stored preference and sets up the screen tracker that onResume uses.
 */
package com.tordaro.SmartQuickSettingsxiaomi.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.db.DbManager;
import com.tordaro.SmartQuickSettingsxiaomi.util.FontFitTextView;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

import java.util.Calendar;

public class AddScheduleActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String CLASS_NAME = "AddScheduleActivity";
	LayoutInflater layoutInflater;
	View actionBarView;
	GoogleAnalytics analytics;
    Tracker tracker;
	Context appContext;

	public LinearLayout actionLayout, dayOfWeekLayout, runTimeLayout;
	/**
	 * Static so that the static TimePickerFragment can write the chosen time into it without a
	 * reference to the activity instance.
	 */
	public static TextView runTimeView;
	public TextView runDayOfWeekView, actionView;
	public TextView runTimeHView, runDayOfWeekHView, actionHView;

	LinearLayout mainLayout;
	
	/**
	 * Static for the same reason: TimePickerFragment writes it and the OK branch of onClick reads
	 * it, so every instance of this activity shares one value; onCreate resets it to "".
	 */
	static String selectedTime;
	/**
	 * runWeekdayValue holds the chosen weekday codes joined by commas, and actionCode holds the
	 * code of the chosen action; both start as "" and stay "" until a choice is made.
	 */
	String runWeekdayValue, actionCode, dayOfWeekText, actionText;
	String[] dayOfWeekCodes, dayOfWeekValues, autoScheduleCodes, autoScheduleValues, 
					autoScheduleCodesAlt, autoScheduleValuesAlt;

	SharedPreferences preferences;
	/**
	 * Only the two save timestamps are set, around the database insert; their difference is logged
	 * in seconds.
	 */
	long spareStartMillis = 0, saveStartMillis = 0, spareEndMillis = 0, saveEndMillis = 0;

	LinearLayout adLayout;
	private BannerAdView kakaoAdView = null; // 카카오 애드핏
	private AdView adMobView = null;
	String adKindPref, adKind;
	long adUpdatedTime;

	/**
	 * Packs the saved schedule into result extras under fixed keys, sets RESULT_OK and closes, so
	 * the caller reads these keys in its activity-result handling.
	 */
	private void finishWithResult(final long dbid, final String isRun, final int alarmCode, 
			final String alarmTime) {
		AppLog.logDebug(CLASS_NAME, "QuickSettings", "finishWithResult()" +
				"  - dbid,  isRun, alarmCode, alarmTime : "
				+ dbid +", " + isRun +", " + alarmCode +", " + alarmTime);

		// Create result Bundle
		Bundle conData = new Bundle();
		// The database id is narrowed to int, so an id above Integer.MAX_VALUE would wrap.
		conData.putInt("ALARMDBID", (int) dbid);
		conData.putString("ALARMISRUN", isRun);
		conData.putInt("ALARMCODE", alarmCode);
		conData.putString("ALARMTIME", alarmTime);

		// Set the result Intent
		Intent intent = new Intent();
		intent.putExtras(conData);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Builds a smart banner, attaches it to adWholeLayout and starts loading it; the listener
	 * below only logs events, apart from changing the ad area's visibility on load and on a
	 * network failure.
	 */
	private void initAdmob() {
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "ads initAdmob()");
		adLayout = (LinearLayout) findViewById(R.id.adWholeLayout);

		// Create ad
		adMobView = new AdView(this);
		adMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		adMobView.setAdSize(AdSize.SMART_BANNER);
		adMobView.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				AppLog.logInfo("AddScheduleActivity", "QuickSettings", "ads initAdmob() onAdClosed()"
										+ " 사용자가 광고를 클릭한 후 앱으로 돌아가려고 하면 호출됩니다.");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				AppLog.logInfo("AddScheduleActivity", "QuickSettings", "ads initAdmob() onAdFailedToLoad()"
						+ " 광고 요청이 실패하면 호출됩니다.  : " + errorCode);
				// Only a network error collapses the ad area; other failures leave the layout as
				// it is.
				if ( errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR ) {
					try {
						adLayout.setVisibility(View.GONE);
					} catch (Exception e) {}
				}
			}

			@Override
			public void onAdLeftApplication() {
				AppLog.logInfo("AddScheduleActivity", "QuickSettings", "ads initAdmob() onAdLeftApplication()"
										+ " 광고가 앱에서 종료되면 호출됩니다(예: 브라우저로 이동).");
			}

			@Override
			public void onAdLoaded() {
				AppLog.logInfo("AddScheduleActivity", "QuickSettings", "ads initAdmob() onAdLoaded()"
										+ " 광고가 수신되면 호출됩니다.");
				// Makes the ad area visible once an ad arrives; any exception from the layout call
				// is ignored.
				try {
					adLayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {}
			}

			@Override
			public void onAdOpened() {
				AppLog.logInfo("AddScheduleActivity", "QuickSettings", "ads initAdmob() onAdOpened()"
										+ " 광고가 화면을 차지하는 오버레이를 열면 호출됩니다.");
			}
		});
		// Add the AdView to the view hierarchy.
		adLayout.addView(adMobView);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.build();

		// Start loading the ad.
		adMobView.loadAd(adRequest);

	}

	/**
	 * The AdFit banner has no visibility handling in its listener: the view is set visible itself,
	 * starts loading before it is added to the layout, and refreshes no sooner than every 30
	 * seconds.
	 */
	public void initAdfit() {
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "ads adfit initAdam()");

		adLayout = (LinearLayout) findViewById(R.id.adWholeLayout);

		// Create ad
		kakaoAdView = new BannerAdView(this);

		kakaoAdView.setAdListener(new com.kakao.adfit.ads.AdListener() {
			@Override
			public void onAdClicked() {
				AppLog.logInfo("AddScheduleActivity", "QuickSettings", "adfit onAdClicked");
			}

			@Override
			public void onAdFailed(final int errCode) {
				AppLog.logInfo("AddScheduleActivity", "QuickSettings", "adfit onAdFailed : " + errCode);
			}

			@Override
			public void onAdLoaded() {
				AppLog.logInfo("AddScheduleActivity", "QuickSettings", "adfit onAdLoaded");
			}
		});

		kakaoAdView.setClientId("YOUR_ADFIT_CLIENT_ID");
		kakaoAdView.setRequestInterval(30);	// 한번 광고 로드하고 새로고침 하기까지 최소 시간을 설정합니다(초 단위)
		kakaoAdView.setAdUnitSize("320x50");
		kakaoAdView.setVisibility(View.VISIBLE);

		kakaoAdView.loadAd();
		adLayout.addView(kakaoAdView);
	}

	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public void onClick(View view) {

		// Each setting is reachable from three views: its row layout, its value text and its
		// header text, so all three ids share one case.
		switch (view.getId()) {
		case R.id.linearLayout03:
		case R.id.runTime:
		case R.id.runTimeH:
			showTimePicker(runTimeView);
			break;
		case R.id.linearLayout02:
		case R.id.runDayOfWeek:
		case R.id.runDayOfWeekH:
			// Multi-choice dialog with nothing preselected, so reopening it starts from no checked
			// days and a new selection replaces the old one.
			MaterialDialog.Builder dayOfWeekDialog = new MaterialDialog.Builder(this)
					.title(R.string.dialog_day_of_week_title)
					.items(R.array.day_of_week_value)
					.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog, Integer[] which,
								CharSequence[] text) {
							try {
								String tempDayOfWeekValue = "";
								String tempDayOfWeekText = "";
								// The last index gets no trailing comma; for example, choosing
								// positions 0 and 2 yields dayOfWeekCodes[0] + "," +
								// dayOfWeekCodes[2], with the display text joined the same way.
								for ( int i=0; i<which.length; i++ ) {
									if (i > (which.length-2) ) {
										tempDayOfWeekValue += dayOfWeekCodes[which[i]];
										tempDayOfWeekText += dayOfWeekValues[which[i]] + "";
									} else {
										tempDayOfWeekValue += dayOfWeekCodes[which[i]] + ",";
										tempDayOfWeekText += dayOfWeekValues[which[i]] + ",";
									}
								}
								// Confirming with no day checked leaves both strings as "", which
								// the OK branch then rejects.
								runWeekdayValue = tempDayOfWeekValue;
								dayOfWeekText = tempDayOfWeekText;
								runDayOfWeekView.setText(dayOfWeekText);
							} catch (Exception e) {
							}
							return true;
						}
					});
			dayOfWeekDialog.positiveText(android.R.string.ok).show();
			break;
		case R.id.linearLayout01:
		case R.id.action:
		case R.id.actionH:
			// Single-choice dialog with -1 as the preselected index, so no item starts checked.
			MaterialDialog.Builder actionDialog = new MaterialDialog.Builder(this)
					.title(R.string.dialog_action_title)
					.items(R.array.auto_schedule_value)
					.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog, View view,
								int which, CharSequence text) {
							try {
								AppLog.logInfo("AddScheduleActivity", "QuickSettings", "itemsCallbackSingleChoice()"
										+ " which, text : " + which + ", " + text);
								// The position in the displayed auto_schedule_value list indexes
								// auto_schedule_code, so the two resource arrays must stay in the
								// same order; an index past the code array throws, and the catch
								// leaves the previous choice in place.
								actionCode = autoScheduleCodes[which];
								actionText = autoScheduleValues[which];
								actionView.setText(actionText);
							} catch (Exception e) {
							}
							return true;
						}
					});
			actionDialog.positiveText(android.R.string.ok).show();
			break;
		case R.id.buttonOk:

			AppLog.logInfo("AddScheduleActivity", "QuickSettings", "buttonOk"
								+ " - mRunTimeCode, mRunDayOfWeekCode, mActionCode : "
								+ selectedTime +", "
								+ runWeekdayValue +", "
								+ actionCode	);
			try {
				// Each of the three choices is "" until it is picked, so this blocks saving a
				// partial schedule and keeps the activity open.
				if (selectedTime.equals("") || runWeekdayValue.equals("")
						|| actionCode.equals("")
						) {
					Toast.makeText(this, R.string.toast_enter_value, Toast.LENGTH_LONG).show();

					return;
				}

				// We are ready to add, insert into DB.
				saveStartMillis = System.currentTimeMillis();

				// Add schedule to the database
				long currentTimeInsert = System.currentTimeMillis();
				ContentValues cv = new ContentValues();
				cv.put("SCHEDULE_CODE", actionCode);
				cv.put("RUN_DATETIME", selectedTime);
				cv.put("RUN_WEEKDAY", runWeekdayValue);
				cv.put("IS_RUN", "Y");
				cv.put("SET_DATE", currentTimeInsert);

				// The new row's id is both the value returned to the caller and the suffix of the
				// request code.
				long uk_id = DbManager.getInstance(this).insertRow(CLASS_NAME, "tb_my_scheduled_item", cv);
				// The request code is the digits "1789" followed by the id; for example, id 5
				// gives 17895. Once the combined digits exceed the int range, parseInt throws, the
				// catch swallows it, and the activity stays open without a result.
				int requestCode = Integer.parseInt("1789" + uk_id);

				saveEndMillis = System.currentTimeMillis();
				AppLog.logDebug(CLASS_NAME, "QuickSettings", "insertRowFromCV()"
						+ "  - INSERT RETURN _ID VALUE IS : " + uk_id + ", loadTime : " + "" + ((double)(saveEndMillis - saveStartMillis)/1000.0));

				// Throws, and so skips finishing, when the code is not numeric
				Integer.parseInt(actionCode + uk_id);

				// Returns RESULT_OK with the id, "Y" as the run flag, the derived request code and
				// the time text such as "9:05".
				finishWithResult(uk_id, "Y", requestCode, selectedTime);
			} catch (Exception e) {
				
			}
			break;
		case R.id.buttonCancel:
			// Cancel closes without setResult, so the caller gets the default canceled result,
			// with the same slide-out animation as Back and Up.
			this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		default:
			break;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_schedule);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		layoutInflater = LayoutInflater.from(this);
		actionBarView = layoutInflater.inflate(R.layout.actionbar_custom_title_for_activity, null);
		// The custom action-bar layout replaces the default title, which is disabled just above.
		TextView textTitle = (FontFitTextView) actionBarView.findViewById(R.id.acionbar_title);
		textTitle.setText(R.string.manifest_add_schedule);
		getSupportActionBar().setCustomView(actionBarView);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(AddScheduleActivity.this);

		mainLayout = (LinearLayout) findViewById(R.id.main_layout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// controls
		actionLayout = (LinearLayout)findViewById(R.id.linearLayout01);
		dayOfWeekLayout = (LinearLayout)findViewById(R.id.linearLayout02);
		runTimeLayout = (LinearLayout)findViewById(R.id.linearLayout03);
		actionLayout.setOnClickListener(this);
		dayOfWeekLayout.setOnClickListener(this);
		runTimeLayout.setOnClickListener(this);

		Button buttonOk = (Button)findViewById(R.id.buttonOk);
		Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonOk.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);

		runTimeView = (TextView) findViewById(R.id.runTime);
		runTimeView.setOnClickListener(this);
		runDayOfWeekView = (TextView) findViewById(R.id.runDayOfWeek);
		runDayOfWeekView.setOnClickListener(this);
		actionView = (TextView) findViewById(R.id.action);
		actionView.setOnClickListener(this);

		actionHView = (TextView) findViewById(R.id.actionH);
		actionHView.setOnClickListener(this);
		runTimeHView = (TextView) findViewById(R.id.runTimeH);
		runTimeHView.setOnClickListener(this);
		runDayOfWeekHView = (TextView) findViewById(R.id.runDayOfWeekH);
		runDayOfWeekHView.setOnClickListener(this);

		// values
		dayOfWeekCodes = getResources().getStringArray(R.array.day_of_week_code);
		dayOfWeekValues = getResources().getStringArray(R.array.day_of_week_value);
		autoScheduleCodes = getResources().getStringArray(R.array.auto_schedule_code);
		autoScheduleValues = getResources().getStringArray(R.array.auto_schedule_value);
		// The Alt arrays load the same resources as the two arrays above.
		autoScheduleCodesAlt = getResources().getStringArray(R.array.auto_schedule_code);
		autoScheduleValuesAlt = getResources().getStringArray(R.array.auto_schedule_value);

		// Clears the static time left by an earlier instance; without this, a stale time could
		// pass the OK check.
		selectedTime = "";
		runWeekdayValue = "";
		actionCode = "";

		// With no stored preference the kind is "3", which falls through to AdMob.
		adKindPref = preferences.getString("PREFERENCE_AD_KIND", "3");
		adUpdatedTime = preferences.getLong("PREFERENCE_AD_UPDATED_TIME", 0L);
		adKind = adKindPref;

		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "preferenceAdKind : " + adKindPref);
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "preferenceAdUpdatedTime : " + adUpdatedTime);

		// "9" hides ads, "1" uses AdFit, any other kind uses AdMob
		if ( adKind.equals("9") ) {
		} else {
			if ( adKind.equals("1") ) {
				initAdfit();
			} else {
				initAdmob();
			}
		}

	    // GA
		appContext = getApplicationContext();
		// The tracker must exist before onResume, which sends a screen view on every resume.
		analytics = GoogleAnalytics.getInstance(appContext);
	            tracker = analytics.newTracker(R.xml.analytics_config);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sub_main, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "onDestroy()");
		// Destroy the AdView.
		try {
			// Releases whichever banner was created, so only one of the two is ever non-null;
			// errors during release are ignored so that super.onDestroy still runs.
			if (kakaoAdView != null) {
                kakaoAdView.destroy();
                kakaoAdView = null;
			}

			if (adMobView != null) {
				adMobView.destroy();
				adMobView = null;
			}
        } catch (Exception e) {}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "onPause()");
		try {
			// Only the AdMob view is paused and resumed with the activity; the AdFit view is left
			// to its own refresh timer.
			if (adMobView != null) {
				adMobView.pause();
			}
        } catch (Exception e) {}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "onPrepareOptionsMenu()");

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "onResume()");
		super.onResume();

		// The main layout's background is set to white on every resume, not only on first
		// creation.
		mainLayout.setBackgroundColor(Color.WHITE);

		try {
			// Resume the AdView.
			if (adMobView != null) {
				adMobView.resume();
			}
		} catch (Exception e) {}

		// send ga for screen tracking
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "onResume()" + "QuickSettings" + "#" + "AddScheduleActivity");
		// The screen name is "QuickSettings#AddScheduleActivity", the same text as the log line
		// above.
		tracker.setScreenName("QuickSettings" + "#" + "AddScheduleActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStart() {
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		AppLog.logInfo("AddScheduleActivity", "QuickSettings", "onStop()");
		super.onStop();
	}

	/**
	 * The passed view is unused; the fragment writes its result through the static selectedTime
	 * and runTimeView instead.
	 */
	public void showTimePicker(View view) {
	    DialogFragment newFragment = new TimePickerFragment();
	    newFragment.show(getSupportFragmentManager(), "timePicker");
	}

	/**
	 * Static nested dialog fragment, so the framework can recreate it; it reaches activity state
	 * only through the static fields.
	 */
	@SuppressLint("ValidFragment")
	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			// The picker opens at the current wall-clock time, in 12- or 24-hour display following
			// the device setting.
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			AppLog.logInfo("AddScheduleActivity", "QuickSettings", "onTimeSet()"
					+ " - hourOfDay, minute : " + hourOfDay + "|" + minute);
			// The hour is not padded and the minute is padded to two digits: 9 and 5 give "9:05",
			// and 14 and 30 give "14:30". The stored value is always 24-hour, whatever the display
			// format.
			selectedTime = hourOfDay + ":"
					+ (minute < 10 ? "0" + minute : String.valueOf(minute)
						);
			runTimeView.setText(selectedTime);
		}
	}
}
