/*
 * Presents three radio choices: when the ringer vibrates, when notifications vibrate, and the
 * ringer mode (normal, vibrate or silent). onCreate reads each current value from AudioManager to
 * pre-check one button, and only then attaches listeners, so the initial checks write nothing
 * back. A change to the ringer's vibrate setting also calls updateRingerFromVolume, which derives
 * the ringer mode again from the ring stream volume using applyRingerMode. The two static helpers
 * take any AudioManager and catch and print their own exceptions.
 */
package com.tordaro.SmartQuickSettingsxiaomi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

public class VibrateSettings extends Activity {
	SharedPreferences prefs;

	ScrollView mainLayout;
	String backgroundTheme;

	/**
	 * Reads the ring stream's current volume and passes it to applyRingerMode. This keeps the
	 * ringer mode consistent after the vibrate setting changes.
	 */
	public static void updateRingerFromVolume(AudioManager audioManager) {
		try {
			int streamValue = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			applyRingerMode(audioManager, streamValue);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the ringer mode from the ring volume and the ringer vibrate setting. Volume 0 with
	 * vibrate not off gives vibrate mode, and volume 0 with vibrate off gives silent mode. Any
	 * positive volume gives normal mode. A negative value matches no branch and changes nothing.
	 * For example, volume 0 with "only when silent" gives vibrate mode.
	 */
	public static void applyRingerMode(AudioManager audioManager, int streamValue) {
		try {
			int vibMode = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			if(streamValue == 0 && vibMode != AudioManager.VIBRATE_SETTING_OFF) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			} else if(streamValue == 0 && vibMode == AudioManager.VIBRATE_SETTING_OFF) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			} else if(streamValue > 0) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo("VibrateSettings", "QuickSettings", "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vibrate_settings);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mainLayout = (ScrollView) findViewById(R.id.main_layout);
		// Declared final so the anonymous listeners below can capture it.
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		int notifMode = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

		RadioButton rbRingerVibrateWhenPossible = (RadioButton) findViewById(R.id.ringer_vibrate_when_possible);
		RadioButton rbRingerVibrateWhenSilent = (RadioButton) findViewById(R.id.ringer_vibrate_when_silent);
		RadioButton rbRingerVibrateNever = (RadioButton) findViewById(R.id.ringer_vibrate_never);
		RadioButton rbNotifVibrateWhenPossible = (RadioButton) findViewById(R.id.notif_vibrate_when_possible);
		RadioButton rbNotifVibrateWhenSilent = (RadioButton) findViewById(R.id.notif_vibrate_when_silent);
		RadioButton rbNotifVibrateNever = (RadioButton) findViewById(R.id.notif_vibrate_never);

		// A value other than the three handled ones leaves every ringer button unchecked.
		switch (ringerMode) {
			case AudioManager.VIBRATE_SETTING_OFF:
				rbRingerVibrateNever.setChecked(true);
				break;
			case AudioManager.VIBRATE_SETTING_ON:
				rbRingerVibrateWhenPossible.setChecked(true);
				break;
			case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
				rbRingerVibrateWhenSilent.setChecked(true);
				break;
		}

		switch (notifMode) {
			case AudioManager.VIBRATE_SETTING_OFF:
				rbNotifVibrateNever.setChecked(true);
				break;
			case AudioManager.VIBRATE_SETTING_ON:
				rbNotifVibrateWhenPossible.setChecked(true);
				break;
			case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
				rbNotifVibrateWhenSilent.setChecked(true);
				break;
		}

		// A checked-change listener also fires when its button is unchecked. The isChecked test
		// makes only the newly chosen button write a setting.
		rbRingerVibrateWhenPossible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
						// Reapplies the ringer mode for the new vibrate setting. For example, with
						// ring volume 0, choosing "when possible" turns on vibrate mode.
						updateRingerFromVolume(audioManager);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		rbRingerVibrateWhenSilent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ONLY_SILENT);
						updateRingerFromVolume(audioManager);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// With ring volume 0, this choice leads updateRingerFromVolume to set silent mode instead
		// of vibrate mode.
		rbRingerVibrateNever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
						updateRingerFromVolume(audioManager);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// The notification listeners change only the notification vibrate setting and never call
		// updateRingerFromVolume, so the ringer mode stays as it is.
		rbNotifVibrateWhenPossible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		rbNotifVibrateWhenSilent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ONLY_SILENT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		rbNotifVibrateNever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// The ringer-mode buttons follow the same pattern: check the current mode first, then
		// attach the listeners, so the initial check does not set the mode again.
		int mode = audioManager.getRingerMode();
		RadioButton rbRing = (RadioButton) findViewById(R.id.ring_vibrate);
		RadioButton rbVibrate = (RadioButton) findViewById(R.id.vibrate_only);
		RadioButton rbSilent = (RadioButton) findViewById(R.id.silent);

		switch (mode) {
			case AudioManager.RINGER_MODE_SILENT:
				rbSilent.setChecked(true);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				rbVibrate.setChecked(true);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				rbRing.setChecked(true);
				break;
		}

		// Choosing ring sets normal mode and also turns the ringer vibrate setting on. The ringer
		// vibrate buttons on screen are not updated to match.
		rbRing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Only the ringer mode changes here. The vibrate settings are left as they are.
		rbVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		rbSilent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Reads the theme on every resume and falls back to "A" when the key is absent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		backgroundTheme = prefs.getString("PREFERENCE_BACKGROUND_THEME", "A");
	}
}
