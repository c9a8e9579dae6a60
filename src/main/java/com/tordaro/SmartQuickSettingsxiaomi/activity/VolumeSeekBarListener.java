package com.tordaro.SmartQuickSettingsxiaomi.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

/**
 * One instance per stream. It sets the stream volume as the bar moves and writes "current/max"
 * into the matching SoundSettings label.
 */
class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Static and reassigned by each constructor, so all instances share the most recently fetched
	 * AudioManager.
	 */
	static AudioManager audioManager;
	int streamType = 0;

	public VolumeSeekBarListener(int streamType, Activity activity, SeekBar seekBar) {
		this.streamType = streamType;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Max is set before progress so that progress is not clamped to the bar's previous
		// maximum.
		seekBar.setMax(audioManager.getStreamMaxVolume(streamType));
		seekBar.setProgress(audioManager.getStreamVolume(streamType));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		try {
			// This also fires when progress is set from code, as in refreshVolumes; only a user's
			// change sets the stream, with its UI, sound and vibration.
			if (fromUser) {
				audioManager.setStreamVolume(streamType, seekBar.getProgress(), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);
			}
			TextView currentTextView = null;

			AppLog.logInfo("CustomSeekBarChangeListener", "QuickSettings", "type : " + streamType);
			// The label reads back the actual stream level, because the platform may clamp or
			// refuse the requested value.
			String value = audioManager.getStreamVolume(streamType) + "/" + audioManager.getStreamMaxVolume(streamType);

			if (streamType == AudioManager.STREAM_SYSTEM) {
				currentTextView = SoundSettings.systemStatus;
			} else if (streamType == AudioManager.STREAM_RING) {
				currentTextView = SoundSettings.ringerStatus;
			} else if (streamType == AudioManager.STREAM_NOTIFICATION) {
				currentTextView = SoundSettings.notifStatus;
			} else if (streamType == AudioManager.STREAM_MUSIC) {
				currentTextView = SoundSettings.mediaStatus;
			} else if (streamType == AudioManager.STREAM_VOICE_CALL) {
				currentTextView = SoundSettings.phonecallStatus;
			} else if (streamType == AudioManager.STREAM_ALARM) {
				currentTextView = SoundSettings.alarmStatus;
			} else {
				// Unknown stream types leave every label unchanged.
				return;
			}

			currentTextView.setText(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			// Releasing a bar of a stream that the ringer mode mutes forces normal ringer mode
			// first, so a silent or vibrate mode is dropped, and then the final value is applied
			// again. Media, alarm and call volumes leave the ringer mode as it is.
			if (streamType == AudioManager.STREAM_RING || streamType == AudioManager.STREAM_NOTIFICATION
					|| streamType == AudioManager.STREAM_SYSTEM) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
			audioManager.setStreamVolume(streamType, seekBar.getProgress(), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
