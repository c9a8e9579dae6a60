package com.kakao.adfit.common.report.core;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Free and total memory, sizes in MB.
 */
public final class MemoryInfo {

	private static ActivityManager.MemoryInfo read(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info;
	}

	public static float getFreeRamPercent(Context context) {
		ActivityManager.MemoryInfo info = read(context);
		return 100f * info.availMem / info.totalMem;
	}

	public static float getFreeRamSize(Context context) {
		return read(context).availMem / (1024f * 1024f);
	}

	/**
	 * Read from the MemTotal line of /proc/meminfo, which is given in kB; 0 when it cannot be read.
	 */
	public static float getTotalRamSize() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024f;
				}
			}
		} catch (IOException | NumberFormatException e) {
		}
		return 0f;
	}
}
