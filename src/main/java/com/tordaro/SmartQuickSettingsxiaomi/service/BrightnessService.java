/*
 * Applies a fixed screen brightness chosen by a code in the start intent, then opens
 * DummyBrightnessActivity with the same fraction. onStartCommand maps the BRIGHTNESSCODE extra to
 * a fraction and calls callDummyBrightnessActivity, which writes the system settings before
 * launching the activity.
 */
package com.tordaro.SmartQuickSettingsxiaomi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.tordaro.SmartQuickSettingsxiaomi.activity.DummyBrightnessActivity;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

public class BrightnessService extends Service {
    /**
     * Last code read from a start intent; only "1031" and "1032" cause a change.
     */
    String brightnessCode;

    @Override
    public IBinder onBind(Intent intent)
    {
        AppLog.logInfo("BrightnessService", "QuickSettings",
                "onBind() ");
        return null;
    }

    @Override
    public void onCreate() {
        AppLog.logInfo("BrightnessService", "QuickSettings",
                "onCreate()");

    }

    public void callDummyBrightnessActivity (float percent) {
        AppLog.logInfo("BrightnessService", "QuickSettings",
                "callDummyBrightnessActivity() - brightness : " + percent);

        // Scales the fraction to the 0–255 setting range and truncates: 0.5 gives 127 and 1.0
        // gives 255. A result of 0 is raised to 1.
        int value = (int) (255 * percent);

        // 최소 밝기는 1
        if (value < 1) {
            value = 1;
        }

        try {
            // Manual mode is set first so that automatic brightness does not override the value
            // written next. If either write throws, the catch also skips the activity launch.
            Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
            Intent launchIntent = new Intent(getBaseContext(), DummyBrightnessActivity.class);
            // Required to start an activity from a service context.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("brightness value", percent); //밝기 정보 전달
            getApplication().startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            brightnessCode = intent.getStringExtra("BRIGHTNESSCODE") ;

            AppLog.logInfo("BrightnessService", "QuickSettings",
                    "onStartCommand() - brightnessCode :  " + brightnessCode);

            // A missing extra, or a null intent on a sticky restart, throws here and is caught.
            // Codes other than the two cases do nothing.
            switch (brightnessCode) {
                case "1031" :
                    callDummyBrightnessActivity(0.5f);
                    break;
                case "1032" :
                    callDummyBrightnessActivity(1.0f);
                    break;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.logInfo("BrightnessService", "QuickSettings",
                "onUnbind() ");
        return super.onUnbind(intent);
    }
}
