/*
 * Exercises MainActivity's quick-settings screen under Robolectric: system state is seeded through
 * shadows and Settings before the activity is built, then radio rows, detail texts, started
 * intents, dialogs and shared preferences are checked. Each test builds its own activity with
 * start(), after setUp has constructed a DbManager on the application. Wherever a result is posted
 * rather than applied at once, the main looper is idled before the check.
 */
package com.tordaro.SmartQuickSettingsxiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.tordaro.SmartQuickSettingsxiaomi.activity.AddScheduleActivity;
import com.tordaro.SmartQuickSettingsxiaomi.activity.RestoreDefaultsDialog;
import com.tordaro.SmartQuickSettingsxiaomi.activity.SmartAppsActivity;
import com.tordaro.SmartQuickSettingsxiaomi.activity.SoundSettings;
import com.tordaro.SmartQuickSettingsxiaomi.activity.VibrateSettings;
import com.tordaro.SmartQuickSettingsxiaomi.db.DbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The instance is not kept, so only what the constructor does matters; it runs before each
        // test, ahead of any activity being built.
        new DbManager(app);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The cast is unchecked, so the id must name a RadioButton in the activity's layout or a
     * ClassCastException fails the test.
     */
    private static boolean checked(MainActivity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void rowsShowTheStatesAndChoicesChangeThem() {
        // All four states are set before start(), so the rows are drawn from them at creation and
        // not from a later refresh.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

        MainActivity activity = start();
        assertTrue(checked(activity, R.id.toggleSettingAirplaneOn));
        assertTrue(checked(activity, R.id.toggleSettingBluetoothOff));
        assertTrue(checked(activity, R.id.toggleSettingGpsOff));
        assertTrue(checked(activity, R.id.toggleSettingRotationOn));
        assertEquals("Bluetooth is off", ((TextView) activity.findViewById(R.id.textDetailBluetooth)).getText().toString());
        // Redrawing the rows chose nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Bluetooth and rotation are changed directly, while airplane mode and GPS only open the
        // matching system settings screens, as the asserted intents show.
        activity.findViewById(R.id.toggleSettingBluetoothOn).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        activity.findViewById(R.id.toggleSettingRotationOff).performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertTrue(checked(activity, R.id.toggleSettingRotationOff));
        activity.findViewById(R.id.toggleSettingAirplaneOn).performClick();
        // getNextStartedActivity takes the intent off the queue, so each click's intent is read
        // right after that click.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.toggleSettingGpsOff).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rowsFollowTheSystemBroadcasts() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        MainActivity activity = start();
        assertTrue(checked(activity, R.id.toggleSettingAirplaneOff));

        // Neither the airplane setting nor the Bluetooth shadow changes here, so the rows can only
        // turn on from what the broadcasts carry in their extras.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Broadcasts are delivered through the main looper, so the rows update only after it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(activity, R.id.toggleSettingAirplaneOn));
        assertTrue(checked(activity, R.id.toggleSettingBluetoothOn));
        assertEquals("Bluetooth is on", ((TextView) activity.findViewById(R.id.textDetailBluetooth)).getText().toString());
    }

    @Test
    public void entriesOpenEveryScreen() {
        MainActivity activity = start();
        // Pairs of button id and the activity class it should launch; a new screen entry needs one
        // row here.
        Object[][] entries = {
                { R.id.buttonSoundSettings, SoundSettings.class },
                { R.id.buttonVibrateSettings, VibrateSettings.class },
                { R.id.buttonSmartApps, SmartAppsActivity.class },
                { R.id.buttonRestoreDefaults, RestoreDefaultsDialog.class },
                { R.id.buttonAddSchedule, AddScheduleActivity.class } };
        for (Object[] entry : entries) {
            activity.findViewById((Integer) entry[0]).performClick();
            assertEquals(((Class<?>) entry[1]).getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The colour button opens a dialog in place rather than starting an activity, so it is
        // checked apart from the table.
        activity.findViewById(R.id.buttonBackgroundColor).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Reads the latest entry in the analytics instance's hits list and expects the screen name
        // among its values.
        assertTrue(GoogleAnalytics.getInstance(app).hits.get(GoogleAnalytics.getInstance(app).hits.size() - 1)
                .containsValue("QuickSettings#MainActivity"));
    }

    @Test
    public void restoredStatusBarIntegrationShowsTheNotification() {
        // The integration preference is stored as a string; with "2", notification 0 is expected
        // to carry the launcher icon once start-up work on the looper has run.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREFERENCE_STATUSBAR_INTEGRATION", "2").commit();
        start();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.mipmap.ic_launcher, shadowOf(manager).getNotification(0).icon);
    }

    /**
     * Idles after the click so any posted work for the dialog has run before the latest dialog is
     * fetched; the cast requires it to be an AlertDialog.
     */
    private AlertDialog openColorPicker(MainActivity activity) {
        activity.findViewById(R.id.buttonBackgroundColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backgroundColourPickedInTheSquareBecomesTheBackground() {
        MainActivity activity = start();
        AlertDialog dialog = openColorPicker(activity);
        View square = dialog.findViewById(R.id.picker_viewSatBri);
        // The touch below uses the measured width, so the square must already be laid out; a zero
        // width would put the touch at the left edge instead.
        assertTrue(square.getMeasuredWidth() > 0);
        // Top right of the square, with the hue at 0 (from white): full saturation and value.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getMeasuredWidth(), 0f, 0));
        // The picker shows the chosen colour as red, green and blue joined by " | ", so the
        // top-right touch reads 255, 0, 0.
        assertEquals("255 | 0 | 0", ((TextView) dialog.findViewById(R.id.pickerCodeAfter)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Pure red with full alpha, 0xFFFF0000, must be both saved under the background preference
        // and applied to the main layout.
        assertEquals(0xFFFF0000, PreferenceManager.getDefaultSharedPreferences(app).getInt("PREFERENCE_BACKGROUND_COLOR", 0));
        assertEquals(0xFFFF0000, ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor());
    }

    @Test
    public void cancelledColourPickerKeepsWhite() {
        MainActivity activity = start();
        AlertDialog dialog = openColorPicker(activity);
        View square = dialog.findViewById(R.id.picker_viewSatBri);
        // The same touch as the previous test, so only the negative button separates the two
        // outcomes.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getMeasuredWidth(), 0f, 0));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("PREFERENCE_BACKGROUND_COLOR"));
        // -1 is 0xFFFFFFFF, opaque white, which the layout keeps when no colour has been saved.
        assertEquals(-1, ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor());
    }
}
