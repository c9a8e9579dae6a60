/*
 * Keeps the application context and one shared Toast in static fields set up in onCreate.
 * showToast is gated on the PREFERENCE_TOAST preference, which is read once at startup with
 * default true.
 */
package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Custom {@link Application} that keeps the application context and shows toasts
 * when they are enabled in the {@link SharedPreferences}.
 */
public class QuickSettingsApp extends Application {

    private static Context appContext;
    private static Toast toast;

    /**
     * Package-visible, and read from preferences only in onCreate.
     */
    static boolean toastEnabled;

    public static void showToast(String message) {
        if (toastEnabled) {
            if (toast == null) {
                toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
            } else {
                // The single Toast is reused: its text is replaced and the current display
                // cancelled, so show() restarts it with the new message.
                toast.setText(message);
                toast.cancel();
            }
            toast.show();
        }
    }

    SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        toastEnabled = preferences.getBoolean("PREFERENCE_TOAST", true);
    }
}
