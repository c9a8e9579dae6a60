package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads and switches mobile data through TelephonyManager.
 */
public class MobileDataController {

    private TelephonyManager telephonyManager;

    public MobileDataController(Context c) {
        telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isEnabled() {
        return telephonyManager.isDataEnabled();
    }

    public void setEnabled(boolean enabled) {
        telephonyManager.setDataEnabled(enabled);
    }
}
