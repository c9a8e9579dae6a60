/*
 * Reads the device's SDK level once, when the class loads, for other code to use.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.os.Build;

public final class BuildInfo {
	public static final int sdkInt = Build.VERSION.SDK_INT;
}
