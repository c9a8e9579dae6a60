/*
 * Chooses the date-time pattern for display from the PREFERENCE_DATE_FORMAT setting. "1", "2" and
 * "3" pick month-first, day-first or year-first. The value "0", which is also the default, derives
 * the type from the locale's country.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DateFormats {
	public static String getDateFormat(Context context) {
		String dateFormat;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefDateFormat = prefs.getString("PREFERENCE_DATE_FORMAT", "0");
		// With "0", the country-based type picks the pattern; for a JP locale the type is "3",
		// which gives "yyyy/MM/dd HH:mm:ss".
		if (prefDateFormat.equals("0")) {
			prefDateFormat = getDateFormatType(context);
			if (prefDateFormat.equals("1")) {
				dateFormat = "MM/dd/yyyy HH:mm:ss";
			} else if (prefDateFormat.equals("2")) {
				dateFormat = "dd/MM/yyyy HH:mm:ss";
			} else if (prefDateFormat.equals("3")) {
				dateFormat = "yyyy/MM/dd HH:mm:ss";
			} else {
				dateFormat = "MM/dd/yyyy HH:mm:ss";
			}
		} else if (prefDateFormat.equals("1")) {
			dateFormat = "MM/dd/yyyy HH:mm:ss";
		} else if (prefDateFormat.equals("2")) {
			dateFormat = "dd/MM/yyyy HH:mm:ss";
		} else if (prefDateFormat.equals("3")) {
			dateFormat = "yyyy/MM/dd HH:mm:ss";
		} else {
			dateFormat = "MM/dd/yyyy HH:mm:ss";
		}
		return dateFormat;
	}
	
	/**
	 * Maps the configured locale's country to a format type: "3" (year first) for the first list,
	 * "1" (month first) for the second, and "2" (day first) for every other country. For example,
	 * US gives "1" and DE gives "2".
	 */
	public static String getDateFormatType(Context context) {
		String formatType;
		final String countryCode = context.getResources().getConfiguration().locale.getCountry().toUpperCase();
		switch (countryCode) {
			case "KR" : case "CN" : case "TW" : case "MO" : case "JP" : case "MN" : case "NP" :
				case "DK" : case "HU" : case "LV" : case "LT" : case "SE" : case "ZA" :
					formatType = "3";
					break;
			case "US" : case "CA" : case "FM" : case "PW" : case "PH" :
					formatType = "1";
					break;
			default :
				formatType = "2";
		}
		return formatType;
	}
}
