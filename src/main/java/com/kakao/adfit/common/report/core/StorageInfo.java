/*
 * Reports the free and total space of Environment.getDataDirectory(), as a percent and in GB, with
 * a fresh file system query on every call.
 */
package com.kakao.adfit.common.report.core;

import android.os.Environment;

import java.io.File;

/**
 * Free and total space of the data partition, sizes in GB.
 */
public final class StorageInfo {
	/**
	 * 2^30 bytes, so a partition of 34359738368 bytes reads as 32.0.
	 */
	private static final float GB = 1024f * 1024f * 1024f;

	public static float getFreeSpacePercent() {
		File data = Environment.getDataDirectory();
		return 100f * data.getFreeSpace() / data.getTotalSpace();
	}

	public static float getFreeSpaceSize() {
		return Environment.getDataDirectory().getFreeSpace() / GB;
	}

	public static float getTotalSpaceSize() {
		return Environment.getDataDirectory().getTotalSpace() / GB;
	}
}
