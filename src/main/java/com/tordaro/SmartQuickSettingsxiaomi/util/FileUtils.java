/*
 * Finds a path for removable storage. When the class loads, it tries to load the native library
 * "access" and records whether that worked. findExternalSdPath scans the kernel mount table, and
 * getMicroSdCardDirectory uses that scan only on API 18 and below; on newer levels it picks from
 * the app's external files directories.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {

	static {
		try {
			System.loadLibrary("access");
			nativeLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			// this lib isn't working..
			nativeLoaded = false;
		}
	}

	/**
	 * This field has no initializer on purpose: the static block above assigns it, and adding "=
	 * false" here would run after that block and overwrite its value.
	 */
	static private boolean nativeLoaded;
	static private int sdkLevel;

	/**
	 * Returns the mount point of the first /proc/mounts line whose device path contains
	 * /dev/block/vold and whose first mount option is "rw". Otherwise, or if reading fails, it
	 * returns null.
	 */
	public static String findExternalSdPath() {
		BufferedReader reader = null;
		InputStreamReader inputReader = null;
		FileInputStream fin = null;
		Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			fin = new FileInputStream("/proc/mounts");
			inputReader = new InputStreamReader(fin);
			reader = new BufferedReader(inputReader);
			String line;
			while ((line = reader.readLine()) != null) {
				// Splitting on both spaces and commas makes split[3] the first mount option, not
				// the whole option list. So "/dev/block/vold/179:1 /mnt/sd vfat rw,dirsync 0 0"
				// yields split[1]="/mnt/sd" and split[3]="rw".
				String[] split = line.split(" |,");
				if (split[0].contains("/dev/block/vold") && split[3].equals("rw") ) {
					return split[1];
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (inputReader != null) {
					inputReader.close();
				}
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}	

	/**
	 * On API 19 and above, the mount scan result is replaced by "/storage/extSdCard" or, where one
	 * exists, the last non-null app external files directory whose path contains "storage". The
	 * platform lists the primary volume first, so a secondary volume, when present, wins. On API
	 * 18 and below, the scan result, which may be null, is returned as is. Any exception gives "".
	 */
	public static String getMicroSdCardDirectory(Context context) {
		String realExtSdcardPath = findExternalSdPath();

		AppLog.logInfo("FileUtils", "QuickSettings", "getMicroSDCardDirectory2() - getExternalStorageDirectory : " + realExtSdcardPath);
		
		try {
			if (Build.VERSION.SDK_INT > 22) {
				File[] paths = ContextCompat.getExternalFilesDirs(context, null);
				realExtSdcardPath = "/storage/extSdCard";
				for (int i = 0, len = paths.length; i < len; i++) {
					// A volume that is removed or unmounted leaves a null entry; it is skipped.
					if (paths[i] == null) {
						continue;
					}
					final String sExtSDPath = paths[i].toString();
					AppLog.logInfo("FileUtils", "QuickSettings", "getMicroSDCardDirectory2() 22 : " + paths[i]);
					
					if (sExtSDPath.toLowerCase().contains("storage")) {
						realExtSdcardPath = paths[i].toString();
					}
				}
			} else if (Build.VERSION.SDK_INT > 18 && Build.VERSION.SDK_INT <= 22) {
				File[] paths = ContextCompat.getExternalFilesDirs(context, null);
				realExtSdcardPath = "/storage/extSdCard";
				for (int i = 0, len = paths.length; i < len; i++) {
					if (paths[i] == null) {
						continue;
					}
					final String sExtSDPath = paths[i].toString();
					AppLog.logInfo("FileUtils", "QuickSettings", "getMicroSDCardDirectory2() 18 : " + paths[i]);
					
					if (sExtSDPath.toLowerCase().contains("storage")) {
						realExtSdcardPath = paths[i].toString();
					}
				}
			} else {
				AppLog.logInfo("FileUtils", "QuickSettings", "getMicroSDCardDirectory2() else : " + realExtSdcardPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			realExtSdcardPath = "";
		}

		AppLog.logInfo("FileUtils", "QuickSettings", "getMicroSDCardDirectory2() - realExtSdcardPath : " + realExtSdcardPath);
		
		return realExtSdcardPath;
	}



}
