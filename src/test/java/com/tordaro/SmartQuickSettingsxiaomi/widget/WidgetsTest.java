/*
 * Renders the app's home-screen widgets through ShadowAppWidgetManager and checks their tiles
 * against device state fixed before each test. The helpers read each tile's icon resource and text
 * colour, where white marks an on state and gray an off state. A tile click either opens
 * MainActivity or starts one of WidgetProviderNew's nested services. The tests run those services
 * by hand, then check the changed setting, its toast and the refreshed tile. The last tests switch
 * mobile data through its service and through MobileDataController at forced older SDK levels.
 */
package com.tordaro.SmartQuickSettingsxiaomi.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordaro.SmartQuickSettingsxiaomi.MainActivity;
import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.classes.MobileDataController;
import com.tordaro.SmartQuickSettingsxiaomi.util.BuildInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Wi-Fi on; Bluetooth, GPS, airplane mode and mobile data off.
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // The widgets read this default adapter, so its shadow state is what the Bluetooth tile
        // shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(false);
    }

    /**
     * Each call creates a new widget for the provider and returns the view built for its id. That
     * view shows the state current when the widget was created.
     */
    private View widget(Class<? extends AppWidgetProvider> provider, int layout) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    /**
     * The drawable's shadow gives the resource id it was loaded from, so tiles can be compared
     * against R.drawable ids.
     */
    private static int icon(View widget, int id) {
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int textColor(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getCurrentTextColor();
    }

    /**
     * setUp leaves Wi-Fi on and the other four off, so only the Wi-Fi tile is white.
     */
    private void assertFiveStateTiles(View widget) {
        assertEquals(R.drawable.settings_wifi_on, icon(widget, R.id.imageView01));
        assertEquals(Color.WHITE, textColor(widget, R.id.textView01));
        // Each row holds the image id, the expected off drawable and the text id of one tile.
        int[][] offTiles = { { R.id.imageView02, R.drawable.settings_mobile_off, R.id.textView02 },
                { R.id.imageView03, R.drawable.settings_bluetooth_off, R.id.textView03 },
                { R.id.imageView04, R.drawable.settings_gps_off, R.id.textView04 },
                { R.id.imageView05, R.drawable.settings_airplan_off, R.id.textView05 } };
        for (int[] tile : offTiles) {
            assertEquals(tile[1], icon(widget, tile[0]));
            assertEquals(Color.GRAY, textColor(widget, tile[2]));
        }
    }

    /**
     * The click starts the activity through the application, so the shadow application records the
     * intent.
     */
    private void assertOpensMainScreen(View widget, int tile) {
        widget.findViewById(tile).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widget01ShowsFiveStatesAndOpensTheMainScreen() {
        View widget = widget(WidgetProvider01.class, R.layout.widget_layout01);
        assertFiveStateTiles(widget);
        // On widget 01, linearLayout03 is the tile that opens the main screen.
        assertOpensMainScreen(widget, R.id.linearLayout03);
    }

    @Test
    public void widget02ShowsTheHotspotAndOpensTheMainScreen() {
        View widget = widget(WidgetProvider02.class, R.layout.widget_layout02);
        // Widget 02 has one settings tile, which both shows the Wi-Fi settings icon and opens the
        // main screen.
        assertEquals(R.drawable.ic_wifi_settings, icon(widget, R.id.imageView01));
        assertOpensMainScreen(widget, R.id.imageView01);
    }

    @Test
    public void widgetNewShowsTenStates() {
        // Normal ringer, rotation on and manual brightness at 128 are set before the widget is
        // created, because its tiles are drawn from state at creation.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        View widget = widget(WidgetProviderNew.class, R.layout.widget_layout_new);

        assertFiveStateTiles(widget);
        assertEquals(R.drawable.settings_ring_on, icon(widget, R.id.imageView11));
        assertEquals(Color.WHITE, textColor(widget, R.id.textView11));
        // With the ringer normal, the vibrate tile is off and gray.
        assertEquals(R.drawable.settings_vibrate_off, icon(widget, R.id.imageView12));
        assertEquals(Color.GRAY, textColor(widget, R.id.textView12));
        assertEquals(R.drawable.settings_rotation_on, icon(widget, R.id.imageView13));
        assertEquals(R.drawable.settings_screen_mid, icon(widget, R.id.imageView14));
        // A level of 128 out of the 255 maximum appears as 50% and picks the mid icon.
        assertEquals("Manual, 50%", ((TextView) widget.findViewById(R.id.textView14)).getText().toString());
        assertOpensMainScreen(widget, R.id.linearLayout15);
    }

    @Test
    public void brightnessTileShowsAutoModeOrTheLevelBand() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        View widget = widget(WidgetProviderNew.class, R.layout.widget_layout_new);
        // Automatic mode shows the auto icon whatever the level, and the text still reports 255 as
        // 100%.
        assertEquals(R.drawable.settings_screen_auto, icon(widget, R.id.imageView14));
        assertEquals("Auto, 100%", ((TextView) widget.findViewById(R.id.textView14)).getText().toString());

        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 99);
        // Each level is read through a newly created widget so the view reflects the value just
        // written. 99 falls in the low band and 200 in the high band.
        assertEquals(R.drawable.settings_screen_low, icon(widget(WidgetProviderNew.class, R.layout.widget_layout_new), R.id.imageView14));
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        assertEquals(R.drawable.settings_screen_high, icon(widget(WidgetProviderNew.class, R.layout.widget_layout_new), R.id.imageView14));
    }

    /** Taps the tile and runs the service its PendingIntent starts. */
    private void tap(View widget, int tile, Class<? extends Service> service) {
        // The tile's PendingIntent only asks to start the service, and the shadow records that
        // request without running it.
        widget.findViewById(tile).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Building the service from the recorded intent and calling startCommand runs what the tap
        // would have run.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    @Test
    public void widgetNewTilesSwitchTheirSettingToastAndRefresh() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        View widget = widget(WidgetProviderNew.class, R.layout.widget_layout_new);

        // Wi-Fi was on, so the tap turns it off and the toast names the new state.
        tap(widget, R.id.linearLayout01, WidgetProviderNew.SettingsServiceWifi.class);
        assertEquals(false, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(app.getString(R.string.toast_turn_off_wifi), ShadowToast.getTextOfLatestToast());
        // Five seconds of main-looper time lets the widget refresh run, after which the Wi-Fi tile
        // shows off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.settings_wifi_off, icon(widget, R.id.imageView01));

        // Bluetooth was off, so this tap turns it on.
        tap(widget, R.id.imageView03, WidgetProviderNew.SettingsServiceBluetooth.class);
        assertEquals(true, BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(app.getString(R.string.toast_turn_on_bluetooth), ShadowToast.getTextOfLatestToast());

        // A tap on the ringer tile's text starts the same service, which moves the ringer from
        // normal to silent.
        tap(widget, R.id.textView11, WidgetProviderNew.SettingsServiceRinger.class);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
        assertEquals(app.getString(R.string.toast_turn_off_ringer), ShadowToast.getTextOfLatestToast());

        // Starting from silent, the vibrate tile moves the ringer to vibrate, and its toast is
        // still the ringer-off text.
        tap(widget, R.id.linearLayout12, WidgetProviderNew.SettingsServiceVibrate.class);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        assertEquals(app.getString(R.string.toast_turn_off_ringer), ShadowToast.getTextOfLatestToast());

        // The rotation service sets ACCELEROMETER_ROTATION to 1 and toasts that rotation is on.
        tap(widget, R.id.linearLayout13, WidgetProviderNew.SettingsServiceRotation.class);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(app.getString(R.string.toast_turn_on_rotation), ShadowToast.getTextOfLatestToast());

        // The brightness tile alternates modes: the first tap switches to automatic, and the
        // second returns to manual with the level at 128.
        tap(widget, R.id.linearLayout14, WidgetProviderNew.SettingsServiceBright.class);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(app.getString(R.string.toast_turn_on_autobrightness), ShadowToast.getTextOfLatestToast());
        tap(widget, R.id.linearLayout14, WidgetProviderNew.SettingsServiceBright.class);
        assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(app.getString(R.string.toast_turn_off_autobrightness), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mobileDataServiceSwitchesDataWithItsToast() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each start of the service flips mobile data from the state the telephony shadow reports,
        // off to on here with the matching toast.
        Robolectric.buildService(WidgetProviderNew.SettingsServiceMobile.class).create().startCommand(0, 1);
        assertEquals(true, telephony.isDataEnabled());
        assertEquals(app.getString(R.string.toast_turn_on_mobiledata), ShadowToast.getTextOfLatestToast());
        // A second start flips data back off with the turn-off toast.
        Robolectric.buildService(WidgetProviderNew.SettingsServiceMobile.class).create().startCommand(0, 1);
        assertEquals(false, telephony.isDataEnabled());
        assertEquals(app.getString(R.string.toast_turn_off_mobiledata), ShadowToast.getTextOfLatestToast());
    }

    /** Below 26 the controller calls its level's own methods by reflection; a failed call changes nothing. */
    @Test
    @Config(instrumentedPackages = "com.tordaro.SmartQuickSettingsxiaomi.util.BuildInfo")
    public void mobileDataBelowApi26UsesThePlatformMethodsOfItsLevel() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The current level is saved so the finally block can put it back. BuildInfo is
        // instrumented so that its static field can be rewritten.
        int sdkInt = BuildInfo.sdkInt;
        try {
            // Forcing 21 sends the controller down its below-26 path, and the telephony shadow
            // then reports data on, which isEnabled reads back as true.
            ReflectionHelpers.setStaticField(BuildInfo.class, "sdkInt", 21);
            MobileDataController controller = new MobileDataController(app);
            controller.setEnabled(true);
            assertEquals(true, telephony.isDataEnabled());
            assertEquals(true, controller.isEnabled());

            // ConnectivityManager has no setMobileDataEnabled at the host's level.
            ReflectionHelpers.setStaticField(BuildInfo.class, "sdkInt", 16);
            // At 16 the call to turn data off changes nothing, so data stays on from the step
            // before.
            new MobileDataController(app).setEnabled(false);
            assertEquals(true, telephony.isDataEnabled());
        } finally {
            // Restoring sdkInt keeps the forced level out of the other tests that read BuildInfo.
            ReflectionHelpers.setStaticField(BuildInfo.class, "sdkInt", sdkInt);
        }
    }
}
