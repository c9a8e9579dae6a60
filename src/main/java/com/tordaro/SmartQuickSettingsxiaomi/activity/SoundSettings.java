/*
 * Shows six audio streams (system, ringer, notification, media, voice call and alarm), each with a
 * seek bar and a "current/max" text. bindSeekBars attaches one VolumeSeekBarListener per bar. That
 * listener sets the bar's range and position, changes the stream volume when the user drags, and
 * writes the text through the static status fields of this class. Those fields must therefore be
 * assigned in onCreate before bindSeekBars runs. refreshVolumes reads every stream again and
 * updates both the texts and the bars. It runs on resume, on return from another activity, and
 * when a volume key is released or long pressed, because those paths change volumes without going
 * through the bars.
 */
package com.tordaro.SmartQuickSettingsxiaomi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

public class SoundSettings extends Activity {
	SharedPreferences prefs;

	ScrollView mainLayout;
	String backgroundTheme;

	/**
	 * Fetched in onCreate before bindSeekBars, which reads the alarm stream through it.
	 */
	private AudioManager audioManager;

	/**
	 * One local variable is reused for all six bars, and each bar is paired with its stream
	 * constant.
	 */
	private void bindSeekBars() {
		SeekBar seekBar;

		// system
		seekBar = (SeekBar) this.findViewById(R.id.system_seekbar);
		// The listener is constructed before it is attached, so the setMax and setProgress calls
		// in its constructor do not reach its onProgressChanged.
		seekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(AudioManager.STREAM_SYSTEM, this, seekBar));

		// incoming
		seekBar = (SeekBar) this.findViewById(R.id.ringer_seekbar);
		seekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(AudioManager.STREAM_RING, this, seekBar));

		// notification
		seekBar = (SeekBar) this.findViewById(R.id.notif_seekbar);
		seekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(AudioManager.STREAM_NOTIFICATION, this, seekBar));

		// media
		seekBar = (SeekBar) this.findViewById(R.id.media_seekbar);
		seekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(AudioManager.STREAM_MUSIC, this, seekBar));

		// alarm
		seekBar = (SeekBar) this.findViewById(R.id.alarm_seekbar);
		seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
		seekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(AudioManager.STREAM_ALARM, this, seekBar));

		// phone call
		seekBar = (SeekBar) this.findViewById(R.id.phonecall_seekbar);
		seekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(AudioManager.STREAM_VOICE_CALL, this, seekBar));
	}

	/**
	 * Reads the current and maximum volume of all six streams, writes them as text and moves each
	 * bar to its stream's volume. A bar's setProgress reaches its listener only when the value
	 * changes, and then with fromUser false, so the listener rewrites the text without setting the
	 * volume again.
	 */
	private void refreshVolumes() {
		// Gets a fresh AudioManager from the system service instead of using the field.
		AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int systemVolume = audiomanager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		int systemMax = audiomanager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		int ringerVolume = audiomanager.getStreamVolume(AudioManager.STREAM_RING);
		int ringerMax = audiomanager.getStreamMaxVolume(AudioManager.STREAM_RING);
		int notifVolume = audiomanager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		int notifMax = audiomanager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		int mediaVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int mediaMax = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int phonecallVolume = audiomanager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		int phonecallMax = audiomanager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		int alarmVolume = audiomanager.getStreamVolume(AudioManager.STREAM_ALARM);
		int alarmMax = audiomanager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

		// Each text is "volume/max". For example, a ringer at 5 of a maximum of 7 shows "5/7".
		systemStatus.setText(systemVolume + "/" + systemMax);
		ringerStatus.setText(ringerVolume + "/" + ringerMax);
		notifStatus.setText(notifVolume + "/" + notifMax);
		mediaStatus.setText(mediaVolume + "/" + mediaMax);
		phonecallStatus.setText(phonecallVolume + "/" + phonecallMax);
		alarmStatus.setText(alarmVolume + "/" + alarmMax);

		((SeekBar) findViewById(R.id.system_seekbar)).setProgress(audiomanager.getStreamVolume(AudioManager.STREAM_SYSTEM));
		((SeekBar) findViewById(R.id.ringer_seekbar)).setProgress(audiomanager.getStreamVolume(AudioManager.STREAM_RING));
		((SeekBar) findViewById(R.id.notif_seekbar)).setProgress(audiomanager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		((SeekBar) findViewById(R.id.media_seekbar)).setProgress(audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC));
		((SeekBar) findViewById(R.id.phonecall_seekbar)).setProgress(audiomanager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		((SeekBar) findViewById(R.id.alarm_seekbar)).setProgress(audiomanager.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	public static long lastChangeTime;

	TextView systemTitle;
	TextView ringerTitle;
	TextView notifTitle;
	TextView mediaTitle;
	TextView alarmTitle;
	TextView phonecallTitle;

	/**
	 * Static so that VolumeSeekBarListener can reach them through the class name. Each onCreate
	 * overwrites them with the views of the newest instance.
	 */
	static TextView systemStatus;
	static TextView ringerStatus;
	static TextView notifStatus;
	static TextView mediaStatus;
	static TextView phonecallStatus;
	static TextView alarmStatus;

	/**
	 * Volumes may have changed in the activity that just returned, so the whole screen is read
	 * again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		refreshVolumes();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo("SoundSettings", "QuickSettings", "onCreate");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sound_settings);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mainLayout = (ScrollView) findViewById(R.id.main_layout);
		this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		systemTitle = (TextView) findViewById(R.id.textTitleSystem);
		ringerTitle = (TextView) findViewById(R.id.textTitleRinger);
		notifTitle = (TextView) findViewById(R.id.textTitleNotif);
		mediaTitle = (TextView) findViewById(R.id.textTitleMedia);
		alarmTitle = (TextView) findViewById(R.id.textTitleAlarm);
		phonecallTitle = (TextView) findViewById(R.id.textTitlePhonecall);
		systemStatus = (TextView) findViewById(R.id.textStatusSystem);
		ringerStatus = (TextView) findViewById(R.id.textStatusRinger);
		notifStatus = (TextView) findViewById(R.id.textStatusNotif);
		mediaStatus = (TextView) findViewById(R.id.textStatusMedia);
		phonecallStatus = (TextView) findViewById(R.id.textStatusPhonecall);
		alarmStatus = (TextView) findViewById(R.id.textStatusAlarm);

		bindSeekBars();
	}

	/**
	 * Holding a volume key keeps changing a stream outside the bars, so the screen is refreshed.
	 * The super result is returned, so default key handling continues.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			refreshVolumes();
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * The platform applies the volume change before the key is released, so refreshing on key-up
	 * shows the new value.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			refreshVolumes();
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Volumes can change while the screen is paused, so they are read again on every resume. The
	 * theme falls back to "A" when the key has never been stored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshVolumes();
		backgroundTheme = prefs.getString("PREFERENCE_BACKGROUND_THEME", "A");
	}
}
