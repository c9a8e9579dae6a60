/*
 * Answers two questions about the host app through the PackageManager: whether a permission is
 * granted, and what its version name and code are. Both version getters share one package lookup
 * that gives null when the package is not found.
 */
package com.kakao.adfit.common.report.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host app's permissions and version.
 */
public final class AppInfo {

	public static boolean hasPermission(Context context, String permission) {
		// checkCallingOrSelfPermission passes when either the process calling in or this app
		// itself holds the permission.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Null when the package cannot be read.
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Gives 0 when the lookup fails, the same as an unset code.
		return info == null ? 0 : info.versionCode;
	}
}
