/*
 * Writes debug and info lines to android.util.Log only while the static debugEnabled flag is true;
 * a static boolean starts out false.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.util.Log;

public final class AppLog {

	private static boolean debugEnabled;

	public static void logDebug(String func, String tag, String msg) {

		if (debugEnabled) {
			Log.d(tag, tag + " > " + func + "  >>  " + msg);
		}
	}

	public static void logInfo(String func, String tag, String msg) {
		if (debugEnabled)
			Log.i(tag, tag + " > " + func + "  >>  " + msg);
	}
}
