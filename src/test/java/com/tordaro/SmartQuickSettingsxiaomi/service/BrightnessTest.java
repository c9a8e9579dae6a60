/*
 * Checks, under Robolectric, how BrightnessService handles the "BRIGHTNESSCODE" extra on its start
 * intent. The code "1032" sets system brightness to manual mode at 255 and opens
 * DummyBrightnessActivity, which applies full window brightness and is finishing within one
 * second. An unknown code or a missing extra writes no brightness and starts no activity. Each
 * result is read back through the application's content resolver, so the asserted values are the
 * ones the service wrote.
 */
package com.tordaro.SmartQuickSettingsxiaomi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.tordaro.SmartQuickSettingsxiaomi.activity.DummyBrightnessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrightnessTest {

    @Test
    public void fullBrightnessCodeSetsSystemAndWindowBrightness() {
        Application app = RuntimeEnvironment.getApplication();
        // Automatic mode is set first, so the manual-mode assertion below shows that the service
        // switched the mode rather than finding it already manual.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Intent start = new Intent().putExtra("BRIGHTNESSCODE", "1032");
        BrightnessService service = Robolectric.buildService(BrightnessService.class, start).create().get();
        // onStartCommand is called directly on the created service so that its return value can be
        // checked.
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 4));
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        // The service starts the activity through the application, so the shadow application
        // records that intent, and the test then builds the activity it would open.
        Intent launch = shadowOf(app).getNextStartedActivity();
        DummyBrightnessActivity activity = Robolectric.buildActivity(DummyBrightnessActivity.class, launch).setup().get();
        // A window brightness of 1.0f is the full level, matching the system value of 255 asserted
        // above.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // Finishing is only asserted after one second of main-looper time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownOrMissingCodeChangesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // The service does not act on "1789", so neither start below may change anything.
        Robolectric.buildService(BrightnessService.class, new Intent().putExtra("BRIGHTNESSCODE", "1789"))
                .create().startCommand(0, 1);
        Robolectric.buildService(BrightnessService.class, new Intent()).create().startCommand(0, 1);
        // The -1 default comes back only if nothing wrote SCREEN_BRIGHTNESS, so both starts must
        // have left the setting untouched.
        assertEquals(-1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
