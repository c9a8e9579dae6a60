package com.kakao.adfit.common.report.core;

import android.content.Context;
import android.content.pm.FeatureInfo;

/**
 * The device's named system features, one a line.
 */
public final class DeviceFeatures {

	public static String get(Context context) {
		StringBuilder features = new StringBuilder();
		FeatureInfo[] available = context.getPackageManager().getSystemAvailableFeatures();
		// The platform gives null rather than an empty array when there are none.
		if (available == null) {
			return "";
		}
		for (FeatureInfo feature : available) {
			// The OpenGL ES version comes as an entry without a name.
			if (feature.name != null) {
				features.append(feature.name).append('\n');
			}
		}
		return features.toString();
	}
}
