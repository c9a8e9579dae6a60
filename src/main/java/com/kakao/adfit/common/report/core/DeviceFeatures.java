package com.kakao.adfit.common.report.core;

import android.content.Context;
import android.content.pm.FeatureInfo;

/**
 * The device's named system features, one a line.
 */
public final class DeviceFeatures {

	public static String get(Context context) {
		StringBuilder features = new StringBuilder();
		for (FeatureInfo feature : context.getPackageManager().getSystemAvailableFeatures()) {
			// The OpenGL ES version comes as an entry without a name.
			if (feature.name != null) {
				features.append(feature.name).append('\n');
			}
		}
		return features.toString();
	}
}
