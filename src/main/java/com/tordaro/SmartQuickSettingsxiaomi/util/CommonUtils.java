/*
 * Static helpers that the app's screens and widgets share: they launch activities with fallbacks,
 * check installed packages and network state, show toasts gated by a preference, look up font
 * sizes, name colours, fetch the public IP and ask widget providers to redraw. No state is kept
 * between calls, and each method works from the Context it is given. The three launch helpers
 * differ only in how they fail: startActivityOrMarket tries two intents and stays silent,
 * startFirstAvailableActivity tries every intent and shows a toast after the last one fails, and
 * startFirstActivitySilently tries every intent quietly.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.widget.WidgetProvider01;
import com.tordaro.SmartQuickSettingsxiaomi.widget.WidgetProvider02;
import com.tordaro.SmartQuickSettingsxiaomi.widget.WidgetProviderNew;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

public class CommonUtils {

	/**
	 * Builds a cancelable progress dialog with the app's progress style and layout, and returns it
	 * so the caller can dismiss it.
	 */
	public static ProgressDialog showProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context, R.style.progressDialog);
		// show() throws BadTokenException when the context's window can no longer host a dialog;
		// the exception is swallowed, and the dialog is still configured and returned.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) { }
		dialog.setCancelable(true);
		// The layout is set after show() so that it replaces the layout the dialog installs when
		// it is first shown.
		dialog.setContentView(R.layout.progress_dialog);
		return dialog;
	}
	
	/**
	 * Uses the plain HTTP endpoint; fetchPublicIp(true) selects the HTTPS one.
	 */
	public static String getPublicIp() throws IOException {
		return fetchPublicIp(false);
	}

	/**
	 * Sorts a colour into a named bucket by HSV; alpha is ignored. Low saturation with high value
	 * counts as WHITE before hue is looked at, any value below 0.1 counts as BLACK, and any other
	 * low saturation as GRAY. For 0xFF00FF00, hue is 120, which gives GREEN.
	 */
	public static String colorName(int argb) {
		String result = null;
		float[] res = new float[3];
		// The shifts and masks pull the 8-bit channels out of a packed ARGB int, so 0xFF336699
		// gives r=51, g=102 and b=153; the top byte, alpha, is dropped.
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = (argb >> 0) & 0xff;
		Color.RGBToHSV(r, g, b, res);
		AppLog.logInfo("CommonUtils", "QuickSettings", "RGBToColor - r : " + r);
		AppLog.logInfo("CommonUtils", "QuickSettings", "RGBToColor - g : " + g);
		AppLog.logInfo("CommonUtils", "QuickSettings", "RGBToColor - b : " + b);
		AppLog.logInfo("CommonUtils", "QuickSettings", "RGBToColor - hsb[0] : " + res[0]);
		AppLog.logInfo("CommonUtils", "QuickSettings", "RGBToColor - hsb[1] : " + res[1]);
		AppLog.logInfo("CommonUtils", "QuickSettings", "RGBToColor - hsb[2] : " + res[2]);
		// Order matters: the WHITE, BLACK and GRAY checks must come before the hue ranges, or
		// greys would be named by their hue.
		if (res[1] < 0.1 && res[2] > 0.9) {
			result = "WHITE";
		} else if (res[2] < 0.1) {
			result = "BLACK";
		} else if (res[1] < 0.1) {
			result = "GRAY";
		} else if ((res[0] >= 0 && res[0] < 30) || (res[0] >= 330 && res[0] <= 360)) {
			result = "RED";
		} else if (res[0] >= 30 && res[0] < 90) {
			result = "YELLOW";
		} else if (res[0] >= 90 && res[0] < 150) {
			result = "GREEN";
		} else if (res[0] >= 150 && res[0] < 210) {
			result = "CYAN";
		} else if (res[0] >= 210 && res[0] < 270) {
			result = "BLUE";
		} else if (res[0] >= 270 && res[0] < 330) {
			result = "MAGENTA";
		}
		return result;
	}

	/**
	 * Returns the string lower-cased except for an upper-cased first character, so "hELLO" becomes
	 * "Hello" and "a" becomes "A". An empty string makes substring(0, 1) throw, and null throws on
	 * toLowerCase; both are caught and the input is returned unchanged.
	 */
	public static String capitalize(String str) {
		String first = null;
		String result = null;
		try {
			first = str.toLowerCase().substring(0, 1);
		} catch (Exception e) {
			return str;
		}
		try {
			result = first.toUpperCase();
		} catch (Exception e) {
			return first;
		}
		try {
			result += str.toLowerCase().substring(1);
		} catch (Exception e) {
			return result = first.toUpperCase();
		}
		return result;
	}
	
	/**
	 * Opens a connection, reads the first line of the response body and returns it as the address,
	 * or null if the body is empty. The reader is closed in the finally block even when readLine
	 * fails. Connection and read errors are not caught; they reach the caller as IOException.
	 */
	public static String fetchPublicIp(boolean retry) throws IOException {
		URL url = null;
		if (retry) {
			url = new URL("https://api.ipify.org/");
		} else {
			url = new URL("http://api.ipify.org/");
		}
		URLConnection connection = url.openConnection();
		
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		try {
			return in.readLine();
		} finally {
			in.close();
		}
	}
	
	/**
	 * Starts intents[0]; if that throws anything, it tries intents[1]; if that fails too, nothing
	 * is reported. When only one intent is passed, intents[1] throws an index error, which the
	 * inner catch also swallows.
	 */
	public static void startActivityOrMarket(Context context, Intent... intents) {
		AppLog.logInfo("CommonUtils", "QuickSettings", "CommonUtils > startActivityOrMarket()");
		
		try {
			context.startActivity(intents[0]);
			return;
			
		} catch (ActivityNotFoundException ignored) {
			
			try {
				context.startActivity(intents[1]);
				return;
			} catch (Exception ignored2) {}
			
        } catch (Exception ignored) {
        	try {
				context.startActivity(intents[1]);
				return;
			} catch (Exception ignored2) {}
        }
	}

	/**
	 * Returns true if at least one of the named packages is installed. For ("a", "b") with only
	 * "b" installed, appCount ends at 1 and the result is true. With no names given, the result is
	 * false.
	 */
	public static boolean areAppsInstalled(Context context, String ... packageName){
        int appCount = 0;
        final PackageManager pm = context.getPackageManager();
        
        for(int i = 0; i < packageName.length; i++){
            AppLog.logInfo("CommonUtils", "QuickSettings", "CommonUtils > isInstalledApplication() - packageName[i] : " + packageName[i]);
        	
        	// getApplicationInfo throws NameNotFoundException for a package that is not installed;
        	// the catch skips the count for that name.
        	try {
        		pm.getApplicationInfo(packageName[i],PackageManager.GET_META_DATA);
        		appCount++;
        	} catch (PackageManager.NameNotFoundException ignored) { }
        }
        AppLog.logInfo("CommonUtils", "QuickSettings", "CommonUtils > isInstalledApplication() - appCount : " + appCount);
        
        return appCount > 0;
    }
	
	/**
	 * Returns {primary, secondary} text sizes in pixels, since getDimension converts to pixels,
	 * for the size setting "10", "12", "14", "16" or "18". Any other string gets the "14"
	 * dimensions. The defaults 14 and 10 are returned only if a lookup throws, for example when
	 * sizeUnits is null.
	 */
	public static Float[] getFontSizes(Context context, String sizeUnits) {
		Float[] sizes = {14.0f, 10.0f};
		
		try {
			if (sizeUnits.equals("10")) {
				sizes[0] = context.getResources().getDimension(R.dimen.list_font_size_01);
				sizes[1] = context.getResources().getDimension(R.dimen.list_font_size2_01);
			} else if (sizeUnits.equals("12")) {
				sizes[0] = context.getResources().getDimension(R.dimen.list_font_size_02);
				sizes[1] = context.getResources().getDimension(R.dimen.list_font_size2_02);
			} else if (sizeUnits.equals("14")) {
				sizes[0] = context.getResources().getDimension(R.dimen.list_font_size_03);
				sizes[1] = context.getResources().getDimension(R.dimen.list_font_size2_03);
			} else if (sizeUnits.equals("16")) {
				sizes[0] = context.getResources().getDimension(R.dimen.list_font_size_04);
				sizes[1] = context.getResources().getDimension(R.dimen.list_font_size2_04);
			} else if (sizeUnits.equals("18")) {
				sizes[0] = context.getResources().getDimension(R.dimen.list_font_size_05);
				sizes[1] = context.getResources().getDimension(R.dimen.list_font_size2_05);
			} else {
				sizes[0] = context.getResources().getDimension(R.dimen.list_font_size_03);
				sizes[1] = context.getResources().getDimension(R.dimen.list_font_size2_03);
			}
		} catch(Exception ignored) {
			
		}
		return sizes;
	}

	/**
	 * Shows a short toast unless the PREFERENCE_TOAST preference is false; a missing preference
	 * counts as true.
	 */
	public static void showToast(Context context, String toastMessage) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean preferenceToast = prefs.getBoolean("PREFERENCE_TOAST", true);
		
		AppLog.logInfo("CommonUtils", "QuickSettings", "showToastMsg() - preferenceToast : " + preferenceToast);
		if (preferenceToast) {
			Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns false when there is no active network (netInfo is null) as well as when the active
	 * network is not connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Tries the intents in order and returns true at the first one that starts. The "Not found
	 * Activity!" toast appears only after the last intent fails. With no intents, it returns false
	 * and shows no toast.
	 */
	public static boolean startFirstAvailableActivity(Context context, Intent... intents) {
		AppLog.logInfo("CommonUtils", "QuickSettings", "CommonUtils > startActivitySafety2()");
		
		for (int i = 0, len = intents.length; i < len; i++) {
			try {
				context.startActivity(intents[i]);
				return true;
			} catch (Exception e) {
				if (i + 1 == len) {
					Toast.makeText(context, "Not found Activity!", Toast.LENGTH_SHORT).show();
				}
			}
		}
		return false;
	}

	/**
	 * Opens a market search page through startActivityOrMarket with a single intent, so a failure
	 * ends silently.
	 */
	public static void rateApp(Context context) {
		final Uri marketUri = Uri.parse("http://market.android.com/search?q=pub:\"ExamplePublisher\"");
		final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		
		startActivityOrMarket(context, marketIntent);
	}

	/**
	 * Looks up, by reflection, every method named statusVal that the runtime WifiManager class
	 * itself declares, since getDeclaredMethods skips superclasses, and invokes each one with no
	 * arguments. It returns the last Boolean result that was obtained. If no method matches, or
	 * every invocation throws (wrong arity, no access, or a result that is not a Boolean), it
	 * returns false.
	 */
	public static boolean invokeWifiBooleanMethod(Context context, String statusVal) {
		AppLog.logInfo("CommonUtils", "QuickSettings", "isTethering() - statusVal : " + statusVal);
		boolean isWifiTether = false;
		final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		final Method[] wmMethods = wifi.getClass().getDeclaredMethods();
		for (Method method: wmMethods){
			if (method.getName().equals(statusVal)){
				try {
					isWifiTether = (Boolean) method.invoke(wifi);
				} catch (Exception e) { }
			}
		}
		return isWifiTether;
	}	

	/**
	 * Works like startFirstAvailableActivity but shows nothing on failure: it returns true at the
	 * first intent that starts, and false if every intent fails or none are given.
	 */
	public static boolean startFirstActivitySilently(Context context, Intent... intents) {
		AppLog.logInfo("CommonUtils", "QuickSettings", "CommonUtils > startActivitySafetyForStatement()");
		
		for (Intent intent : intents) {
			try {
				context.startActivity(intent);
				return true;
			} catch (Exception ignored) { }
		}
		return false;
	}

	/**
	 * Asks every placed WidgetProvider01 widget to redraw by broadcasting ACTION_APPWIDGET_UPDATE
	 * with all of that provider's widget ids. The broadcast is sent even when the id array is
	 * empty.
	 */
	public static void updateWidget01(Context context) {
		Intent updateIntent = new Intent(context.getApplicationContext(), WidgetProvider01.class);
     	updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
     	
     	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider01.class));
		// On API 11 and above, it also tells collection widgets that the data behind the view with
		// id android.R.id.list has changed, so their list items reload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
		}
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(updateIntent);
	}
	/**
	 * Same steps as updateWidget01, applied to the WidgetProvider02 widgets.
	 */
	public static void updateWidget02(Context context) {
		Intent updateIntent = new Intent(context.getApplicationContext(), WidgetProvider02.class);
     	updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
     	
     	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider02.class));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
		}
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(updateIntent);
	}

	/**
	 * Same steps as updateWidget01, applied to the WidgetProviderNew widgets.
	 */
	public static void updateWidgetNew(Context context) {
		Intent updateIntent = new Intent(context.getApplicationContext(), WidgetProviderNew.class);
     	updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
     	
     	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderNew.class));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
		}
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(updateIntent);
	}
}
