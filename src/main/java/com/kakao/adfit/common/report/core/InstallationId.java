/*
 * Gives each installation one id that lasts across processes. The id is a random UUID kept in the
 * INSTALLATION file under the app's files dir, and it is cached in memory after the first read.
 */
package com.kakao.adfit.common.report.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * One random id per installation, written to the app's files on first use and read back after.
 */
public final class InstallationId {
	private static final String FILE_NAME = "INSTALLATION";
	/**
	 * Null until the first successful get; after that, calls return this cached value without
	 * touching the file.
	 */
	private static String id;

	/**
	 * The method is synchronized, so two threads cannot both find the file missing and write
	 * different UUIDs.
	 */
	public static synchronized String get(Context context) {
		if (id == null) {
			File file = new File(context.getFilesDir(), FILE_NAME);
			try {
				if (!file.exists()) {
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					}
				}
				byte[] bytes = new byte[(int) file.length()];
				try (FileInputStream in = new FileInputStream(file)) {
					in.read(bytes);
				}
				id = new String(bytes, "UTF-8");
			} catch (IOException e) {
				// On an I/O failure, id stays null, so the next call tries again.
				throw new RuntimeException(e);
			}
		}
		return id;
	}
}
