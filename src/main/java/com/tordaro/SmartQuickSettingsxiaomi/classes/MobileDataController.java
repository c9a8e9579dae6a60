package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tordaro.SmartQuickSettingsxiaomi.util.BuildInfo;

/**
 * Reads and switches mobile data: through TelephonyManager from API 26; below it through the
 * platform's own methods of that level, called by reflection (TelephonyManager from 21,
 * ConnectivityManager before). A failed reflective call reads as off and changes nothing.
 */
public class MobileDataController {

    private TelephonyManager telephonyManager;
    private Object legacyManager;
    private String getterName;
    private String setterName;

    public MobileDataController(Context c) {
        telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        if (BuildInfo.sdkInt >= 21) {
            legacyManager = telephonyManager;
            getterName = "getDataEnabled";
            setterName = "setDataEnabled";
        } else {
            legacyManager = c.getSystemService(Context.CONNECTIVITY_SERVICE);
            getterName = "getMobileDataEnabled";
            setterName = "setMobileDataEnabled";
        }
    }

    public boolean isEnabled() {
        if (BuildInfo.sdkInt >= 26) {
            return telephonyManager.isDataEnabled();
        }
        try {
            return (Boolean) legacyManager.getClass().getMethod(getterName).invoke(legacyManager);
        } catch (Exception e) {
            return false;
        }
    }

    public void setEnabled(boolean enabled) {
        if (BuildInfo.sdkInt >= 26) {
            telephonyManager.setDataEnabled(enabled);
            return;
        }
        try {
            legacyManager.getClass().getMethod(setterName, boolean.class).invoke(legacyManager, enabled);
        } catch (Exception e) {
        }
    }
}
