/*
 * Builds the ReportData record sent for a crash, combining the error with a snapshot of the
 * device. Service name, referer URL and custom data are held in fields set through setters and
 * read only when createCrashData runs, so they must be set beforehand to appear in a report.
 * createCrashData classifies the throwable, adds host and referer only when the referer parses as
 * a URL, and attaches the stack trace. It then gathers build, memory, storage, battery, display,
 * sensor, locale and log details from the Context and helper classes. A Throwable at any step
 * stops collection, and the partly filled data is returned.
 */
package com.kakao.adfit.common.report.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.kakao.adfit.common.report.MobileReporter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class CrashReportBuilder {

	/**
	 * Supplied by the caller at construction and reported as the app start date, while the crash
	 * date is read fresh on each build.
	 */
	private final Time time;

	private final Context context;
	private String refererUrl = null;
	private String serviceName = null;
	private Map<String, String> customData = null;

	public CrashReportBuilder(Context context, Time time) {
		this.context = context;
		this.time = time;
	}

	
	/**
	 * 오류 종류를 분석하여 문자열로 표시한다.<br />
	 * @param cause Exception 객체
	 * @return 오류 종류명. (아래 내용 참고)
	 * - 예외의 발생 원인이 웹뷰인 경우: "AND_JAVA_WEBVIEW_ERROR"<br />
	 * - NullPointinterException: "AND_JAVA_NULL_POINTER_ACCESS"<br />
	 * - OutOfMemoryError: "AND_JAVA_OUT_OF_MEMORY"<br />
	 * - 상기 조건 이외의 경우: "AND_JAVA_GENERAL_ERROR"<br />
	 */
	private String classifyError(Throwable cause) {
		String result = null;

		// The WebView check runs only while a referer URL is set; it matches class names
		// case-insensitively, so any frame from a class containing "webkit" or "webview" wins over
		// the exception type.
		if (refererUrl != null) {
			for (StackTraceElement stackTraceLine : cause.getStackTrace()) {
				if (stackTraceLine.getClassName().toLowerCase()
						.contains("webkit")
						|| stackTraceLine.getClassName().toLowerCase()
								.contains("webview")) {
					result = "AND_JAVA_WEBVIEW_ERROR";
					break;
				}
			}
		}
		// Without a WebView match the type decides, and subclasses count too, so any
		// NullPointerException subclass is reported as a null pointer access.
		if (result == null) {
			if (cause instanceof NullPointerException) {
				result = "AND_JAVA_NULL_POINTER_ACCESS";
			} else if (cause instanceof java.lang.OutOfMemoryError) {
				result = "AND_JAVA_OUT_OF_MEMORY";
			} else {
				result = "AND_JAVA_GENERAL_ERROR";
			}
		}

		return result;
	}

	/**
	 * Throwable의 스택 트레이스 정보를 String에 씀.
	 * 
	 * @param t
	 *            스택 트레이스 정보
	 * @return 스택 트레이스를 표시한 문자열
	 */
	private static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Throwable.printStackTrace already includes each cause, once.
		t.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}
	
	private String getNetworkType() {
		
		String networkType = null;

	    NetworkInfo info;
	    
	    if (context == null) {
	    	return "Context was not given";
	    }
	    
	    ConnectivityManager cManager =
	        (ConnectivityManager) context
	        .getSystemService(Context.CONNECTIVITY_SERVICE);

	    if (cManager == null) {
	    	return "Couldn't get the connection manager";
	    }
	
	    info = cManager.getActiveNetworkInfo();
	
	    if ((info != null) && info.isConnected()) {
	        String typeName = info.getTypeName();
	
	        // Any connected type name other than "MOBILE", for example ethernet, is reported as
	        // "wifi".
	        if (typeName.equals("MOBILE")) {
	            networkType = "mobile";
	        } else {
	            networkType = "wifi";
	        }
	     } else {
	    	 networkType = "No network activated";
	     }
	
	    return networkType;
	}

	private String getHost() {
		// Returns "" with no referer and null when the URL is malformed, and createCrashData
		// treats both alike through TextUtils.isEmpty.
		if (refererUrl == null) {
			return "";
		}

		String host = null;

		try {
			URL url = new URL(refererUrl);
			host = url.getHost();
		} catch (MalformedURLException e) {
			Log.d("MobileReportLib", "[getHost] " + e.getLocalizedMessage());
		}
		return host;
	}
	
    
	/**
	 * ReportData 객체를 생성한다.
	 * @param exception [in] crash가 발생했을 때의 Exception 객체
	 * @return ReportData 객체
	 */
	public ReportData createCrashData(Throwable exception) {
		ReportData data = new ReportData();

		try {
			data.put(ReportKey.SERVICE, serviceName);
			data.put(ReportKey.__REPORT_LIB_VERSION,
					MobileReporter.getInstance().getVersion());
			data.put(ReportKey.__OS, "android");

			// With a null exception the type, host, referer and stack trace entries are skipped,
			// and only the device snapshot is filled.
			if (exception != null) {
				String errorType = classifyError(exception);
				data.put(ReportKey.KEY, errorType);

				String host = getHost();
				// Referer is attached only together with a host, so a URL that fails to parse adds
				// neither key.
				if (!TextUtils.isEmpty(host)) {
					data.put(ReportKey.HOST, host);
					data.put(ReportKey.REFERER, refererUrl);
				}

				data.put(ReportKey.__STACK_TRACE,
						stackTraceToString(exception));
			}

			// An empty map is skipped, so the key appears only when at least one custom entry
			// exists; the map is serialized as one JSON string.
			if (customData != null && customData.size() > 0) {
				data.put(ReportKey.__USER_CUSTOM_DATA,
						new JSONObject(customData).toString());
			}

			data.put(ReportKey.__PACKAGE_NAME, "com.kakao.adfit.ads");

			data.put(ReportKey.__APP_START_DATE, time.format3339(false));

			data.put(ReportKey.__PHONE_MODEL_ID, Build.MODEL);
			data.put(ReportKey.__BRAND, Build.BRAND);
			data.put(ReportKey.__SDK_VERSION, Build.VERSION.RELEASE);
			data.put(ReportKey.__CPU_ABI, Build.CPU_ABI);
			// CPU_ABI2 exists only from API level 8, so older devices omit this key.
			if (Build.VERSION.SDK_INT >= 8) {
				data.put(ReportKey.__CPU_ABI2, Build.CPU_ABI2);
			}
			data.put(ReportKey.__DISPLAY, Build.DISPLAY);

			Context applicationContext = context.getApplicationContext();
			// Any orientation other than portrait, including an undefined one, is reported as
			// "Landscape".
			if (applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				data.put(ReportKey.__UI_ORIENTATION, "Portrait");
			} else {
				data.put(ReportKey.__UI_ORIENTATION, "Landscape");
			}

			data.put(ReportKey.__FREE_RAM_PERCENT, String.format("%.1f%%",
					MemoryInfo.getFreeRamPercent(context)));
			data.put(ReportKey.__FREE_RAM_SIZE, String.format("%.1f MB",
					MemoryInfo.getFreeRamSize(context)));
			data.put(ReportKey.__TOTAL_RAM_SIZE, String.format("%.1f MB",
					MemoryInfo.getTotalRamSize()));
			data.put(ReportKey.__FREE_SPACE_PERCENT, String.format("%.1f%%",
					StorageInfo.getFreeSpacePercent()));
			data.put(ReportKey.__FREE_SPACE_SIZE,
					String.format("%.1f GB", StorageInfo.getFreeSpaceSize()));
			data.put(ReportKey.__TOTAL_SPACE_SIZE,
					String.format("%.1f GB", StorageInfo.getTotalSpaceSize()));

			Time currentTime = new Time();
			currentTime.setToNow();
			data.put(ReportKey.__APP_CRASH_DATE, currentTime.format3339(false));

			data.put(ReportKey.__INSTALLATION_ID,
					InstallationId.get(context));
			data.put(ReportKey.__DEVICE_FEATURES,
					DeviceFeatures.get(context));

			data.put(ReportKey.__ENVIRONMENT,
					EnvironmentInfo.get(Environment.class));

			data.put(ReportKey.__APP_VERSION_NAME,
					"3.0.1");
			data.put(ReportKey.__NETWORK, getNetworkType());

			data.put(ReportKey.__APP_VERSION_CODE,
					"1");

			Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Either extra missing gives "N/A"; otherwise, for example level 45 and scale 60 gives
			// 75.0%.
			if ((level == -1) || (scale == -1)) {
				data.put(ReportKey.__BATTERY_STATUS, "N/A");
			} else {

				float batteryPct = (level / (float) scale) * 100;
				data.put(ReportKey.__BATTERY_STATUS, String.format("%.1f%%", batteryPct));
			}

			Intent ret = context.registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			int plugInStatus = ret.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

			// Only AC and USB count as plugged in; any other plug value, or -1 for missing,
			// reports "No".
			if (plugInStatus == BatteryManager.BATTERY_PLUGGED_AC || plugInStatus == BatteryManager.BATTERY_PLUGGED_USB) {
				data.put(ReportKey.__PLUGGED_IN, "Yes");
			} else {
				data.put(ReportKey.__PLUGGED_IN, "No");
			}

			if (Debug.isDebuggerConnected()) {
				data.put(ReportKey.__DEBUGGER_ATTACHED, "Yes");
			} else {
				data.put(ReportKey.__DEBUGGER_ATTACHED, "No");
			}

			data.put(ReportKey.__REPORT_LOCALE,
					context.getApplicationContext().getResources().getConfiguration().locale.getDisplayName());
			
			data.put(ReportKey.__TIME_ZONE, getTimeZoneName());
			
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

			// 장치의 해상도
			data.put(ReportKey.__SCREEN_WIDTH, Integer.toString(metrics.widthPixels));
			data.put(ReportKey.__SCREEN_HEIGHT, Integer.toString(metrics.heightPixels));
			
			int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
			// Scales by 255, so the maximum setting of 255 shows as 100.0%; a missing setting
			// (-1) shows as "N/A".
			data.put(ReportKey.__SCREEN_BRIGHTNESS, brightness < 0 ? "N/A" : String.format("%.1f%%", (float) (brightness/255.0*100.0)));

			long uptime = SystemClock.elapsedRealtime();
			// Example: 90,061,000 ms is 1 day, 25 hours mod 24 = 1, 1501 minutes mod 60 = 1,
			// giving "01 days 01:01"; days wrap after 365.
			data.put(ReportKey.__UPTIME, String.format("%02d days %02d:%02d", (uptime / (1000*60*60*24)) % 365, (uptime / (1000*60*60)) % 24, (uptime / (1000*60) % 60)));
			
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
			data.put(ReportKey.__CURRENCY, currencyFormat.getCurrency().getSymbol());

			
			SensorManager sensorMgr = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);

			// getSystemService for the sensor service is assumed non-null here; a null would throw
			// and end collection at this point.
			if (sensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
				data.put(ReportKey.__PROXIMITY_SENSOR_ENABLED, "Yes");
			} else {
				data.put(ReportKey.__PROXIMITY_SENSOR_ENABLED, "No");
			}
				
			
			data.put(ReportKey.__CUSTOM_LOG_DATA, LogStore.getLogData());
			
			data.put(ReportKey.ADFIT_PACKAGE_NAME, context.getPackageName());
			String appVerName = AppInfo.getVersionName(context);
			// A missing app version name is sent as "not set" rather than leaving the key absent.
			if (appVerName == null) {
				appVerName = "not set";
			}
			data.put(ReportKey.ADFIT_APP_VERSION_NAME, appVerName);
			
		} catch (Throwable e) {
			Log.e("MobileReportLib", "[createCrashData] " + e.getMessage());
		}

		return data;
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Each non-empty entry is kept and ends with a newline, while null and empty entries are
	 * dropped: {"a", "", "b"} yields "a\nb\n".
	 */
	public String joinLines(String[] lines) {
		StringWriter writer = new StringWriter();
		for (String line : lines) {
			if (!TextUtils.isEmpty(line)) {
				writer.write(line);
				writer.append('\n');
			}
		}
		return writer.toString();
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setCustomData(Map<String, String> customData) {
		this.customData = customData;
	}

	public String getAppVersionName() {
		return AppInfo.getVersionName(context);
	}

	public void setRefererUrl(String refererUrl) {
		this.refererUrl = refererUrl;
	}

	public String getAppVersionCode() {
		return String.format("%d", AppInfo.getVersionCode(context));
	}
	
	public String getInstallationId() {
		return InstallationId.get(context);
	}
	
	public String getTimeZoneName() {
		// Looks up the default zone by its ID and returns its long display name in the default
		// locale.
		TimeZone tz = TimeZone.getTimeZone(TimeZone.getDefault().getID());
		return tz.getDisplayName();
	}
}
