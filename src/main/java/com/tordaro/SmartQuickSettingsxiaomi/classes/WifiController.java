/*
 * Wraps WifiManager so that callers can read whether Wi-Fi is on and switch it on or off.
 */
package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Reads and switches Wi-Fi through WifiManager.
 */
public class WifiController {

    private WifiManager wifiManager;

    public WifiController(Context c) {
        // The manager comes from the application context, not the context passed in, so it never
        // keeps an activity alive.
        wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public void enable() {
        wifiManager.setWifiEnabled(true);
    }

    public void disable() {
        wifiManager.setWifiEnabled(false);
    }
}
