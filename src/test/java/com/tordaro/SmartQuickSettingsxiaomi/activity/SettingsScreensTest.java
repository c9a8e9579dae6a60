/*
 * Checks the secondary screens against the AudioManager shadow, the package manager and the
 * default shared preferences: SoundSettings reads and writes stream volumes, VibrateSettings maps
 * its radio buttons and the ring volume onto ringer modes, SmartAppsActivity builds share and
 * store intents, and RestoreDefaultsDialog resets preferences on OK. Each test reads system state
 * back after acting on a screen rather than inspecting the screens' fields.
 */
package com.tordaro.SmartQuickSettingsxiaomi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordaro.SmartQuickSettingsxiaomi.MainActivity;
import com.tordaro.SmartQuickSettingsxiaomi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void soundSettingsShowAndSetEachVolume() {
        // Volume 3 is set before the screen is built, so the bar and its "current/max" label start
        // from it.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SoundSettings activity = Robolectric.buildActivity(SoundSettings.class).setup().get();
        SeekBar media = (SeekBar) activity.findViewById(R.id.media_seekbar);
        assertEquals(max, media.getMax());
        assertEquals(3, media.getProgress());
        assertEquals("3/" + max, ((TextView) activity.findViewById(R.id.textStatusMedia)).getText().toString());

        // A tap at the bar's end, as a user's; the media volume leaves the silent mode as it is.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // DOWN then UP at x equal to the bar's width moves the thumb to the end, as a tap would,
        // instead of calling setProgress.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            media.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, media.getWidth(), 0, 0));
        }
        assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max + "/" + max, ((TextView) activity.findViewById(R.id.textStatusMedia)).getText().toString());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        int[] labels = { R.id.textStatusSystem, R.id.textStatusRinger, R.id.textStatusNotif,
                R.id.textStatusAlarm, R.id.textStatusPhonecall };
        for (int label : labels) {
            // The other labels are only checked for the current/max shape, since their values come
            // from the shadow's defaults.
            assertTrue(((TextView) activity.findViewById(label)).getText().toString().matches("\\d+/\\d+"));
        }
    }

    @Test
    public void vibrateSettingsShowAndSetTheRingerMode() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        VibrateSettings activity = Robolectric.buildActivity(VibrateSettings.class).setup().get();
        // The initial radio button follows the ringer mode read when the screen is created.
        assertTrue(((RadioButton) activity.findViewById(R.id.vibrate_only)).isChecked());

        activity.findViewById(R.id.silent).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        // ring_vibrate maps to RINGER_MODE_NORMAL, not to a vibrate mode.
        activity.findViewById(R.id.ring_vibrate).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
    }

    @Test
    public void ringerModeFollowsTheRingVolume() {
        // Ringer vibration reads as off here, so a silent ring volume gives the silent mode.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        VibrateSettings.updateRingerFromVolume(audioManager);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        // Both helpers are static and act on the AudioManager passed in, so they run without any
        // screen.
        VibrateSettings.applyRingerMode(audioManager, 4);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
    }

    @Test
    public void smartAppsOpenCompanionsTheirStorePagesOrTheShareChooser() {
        SmartAppsActivity activity = Robolectric.buildActivity(SmartAppsActivity.class).setup().get();
        // Share opens a chooser whose inner intent's text contains the app's own store link, built
        // from its package name.
        activity.findViewById(R.id.linearLinkAppShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("market://details?id=" + app.getPackageName()));

        // Companion apps are not installed: each row falls back to its store page.
        shadowOf(app).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);

        // The quick settings row opens MainActivity within this app, unlike the two companion
        // rows.
        activity.findViewById(R.id.linearLinkQuickSettings).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.linearLinkNotes).performClick();
        assertEquals("market://details?id=com.james.SmartNotepad", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.linearLinkFileManager).performClick();
        assertEquals("market://details?id=com.tordaro.SmartFileManager", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void restoreDefaultsResetsTwoPreferencesOnOkOnly() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Three preferences are set away from their defaults; after OK only the first two change
        // and the date format keeps "3".
        prefs.edit().putString("PREFERENCE_STATUSBAR_INTEGRATION", "0").putInt("PREFERENCE_BACKGROUND_COLOR", 0xFF00FF00)
                .putString("PREFERENCE_DATE_FORMAT", "3").commit();
        RestoreDefaultsDialog cancelled = Robolectric.buildActivity(RestoreDefaultsDialog.class).setup().get();
        // Cancel closes the dialog and leaves the stored values as they were.
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals("0", prefs.getString("PREFERENCE_STATUSBAR_INTEGRATION", null));

        RestoreDefaultsDialog dialog = Robolectric.buildActivity(RestoreDefaultsDialog.class).setup().get();
        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("2", prefs.getString("PREFERENCE_STATUSBAR_INTEGRATION", null));
        // -1 is opaque white, the same colour MainActivityTest sees when no background has been
        // saved.
        assertEquals(-1, prefs.getInt("PREFERENCE_BACKGROUND_COLOR", 0));
        assertEquals("3", prefs.getString("PREFERENCE_DATE_FORMAT", null));
        assertEquals("Succeeded!", ShadowToast.getTextOfLatestToast());
    }
}
