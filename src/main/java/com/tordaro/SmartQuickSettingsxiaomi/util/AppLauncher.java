/*
 * Launches companion apps and a share sheet from any Context. Each open method builds explicit
 * component intents for an app plus an ACTION_VIEW intent for its store details page, marks every
 * intent FLAG_ACTIVITY_NEW_TASK, and passes them to one of two starters.
 * startActivityFirstAvailable walks any number of intents in order and shows a toast only when all
 * of them fail. startActivityOrMarket tries the first intent, falls back to the second, and stays
 * silent on failure. No state is kept between calls.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.tordaro.SmartQuickSettingsxiaomi.R;

/**
 * All members are static, so callers use the class without an instance.
 */
public class AppLauncher {

	/**
	 * Three-step fallback chain: the premium component first, then the base component, then the
	 * base app's store page; the first one that starts ends the chain.
	 */
	public static void openCurrencyConverter(Context context) {
		// Premium Version
		Intent premiumIntent = new Intent();
		// setClassName takes the package name and then the fully qualified activity name; if
		// either does not match an installed activity, startActivity throws and the next intent is
		// tried.
		premiumIntent.setClassName("com.tordaro.SmartAllCurrencyConverterPro",
				"com.tordaro.SmartAllCurrencyConverterPro.CurrencyConverter");
		// Base Version
		Intent baseIntent = new Intent();
		baseIntent.setClassName("com.tordaro.SmartAllCurrencyConverter",
				"com.tordaro.SmartAllCurrencyConverter.CurrencyConverter");
		// Maket
		Uri uri = Uri.parse("market://details?id=com.tordaro.SmartAllCurrencyConverter");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// With FLAG_ACTIVITY_NEW_TASK the launch also works from a Context that is not an
		// Activity; without it such a start throws, and every step would fall through to the
		// toast.
		premiumIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The boolean result is not needed here, because the toast already covers the all-failed
		// case.
		startActivityFirstAvailable(context, premiumIntent, baseIntent, intent);
	}

	/**
	 * Uses only intents[0] and intents[1]; any further entries are ignored. An empty array throws
	 * ArrayIndexOutOfBoundsException at intents[0]; the general catch absorbs it, intents[1] then
	 * throws the same way and is swallowed, so nothing happens.
	 */
	public static void startActivityOrMarket(final Context context, Intent... intents) {
		AppLog.logInfo("SmartAppsUtils", "QuickSettings", "CommonUtils > startActivityOrMarket()");
		try {
			// start target activity
			context.startActivity(intents[0]);
		}
		// no matching activity was found or security error
		catch (ActivityNotFoundException e) {
			// ActivityNotFoundException means no activity matched, for example because the app is
			// not installed; the store intent is tried next.
			try {
				// display market
				context.startActivity(intents[1]);
			} catch (Exception e2) {
				// do nothing
			}
		} catch (Exception e) {
			// The same fallback covers any other failure, such as a SecurityException; any failure
			// of the second start is dropped, so the caller never learns whether anything opened.
			try {
				// display market
				context.startActivity(intents[1]);
			} catch (Exception e2) {
				// do nothing
			}
		}
	}

	/**
	 * Two-step chain: the installed app's activity, otherwise its store page. The notepad,
	 * translator, calculator, camera, D-day, siren and password launchers below follow the same
	 * pattern.
	 */
	public static void openUninstaller(Context context) {
		Intent localIntent = new Intent();
		localIntent.setClassName("com.james.SmartUninstaller",
				"com.james.SmartUninstaller.AppBaseActivity");

		Uri uri = Uri.parse("market://details?id=com.james.SmartUninstaller");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityOrMarket(context, localIntent, intent);
	}

	/**
	 * Starts the first intent that can be started.
	 * 
	 * @return true if one of the intents was started
	 */
	public static boolean startActivityFirstAvailable(final Context context, Intent... intents) {
		AppLog.logInfo("SmartAppsUtils", "QuickSettings", "CommonUtils > startActivitySafety2()");
		// Example with three intents: if index 0 throws and index 1 starts, it returns true after
		// two attempts; if all three throw, the toast fires only in the catch for i = 2 and false
		// is returned. An empty array skips the loop and returns false with no toast.
		int totalIntents = intents.length;

		for (int i = 0; i < totalIntents; i++) {
			try {
				context.startActivity(intents[i]);
				return true;
			} catch (Exception e) {
				// The toast appears only after the last intent fails, so earlier failures stay
				// silent.
				if (i + 1 == totalIntents) {
					Toast.makeText(context, "Not found Activity!", Toast.LENGTH_SHORT).show();
				}
			}

		}
		return false;
	}

	/**
	 * Same three-step chain as the currency converter: premium component, base component, store
	 * page.
	 */
	public static void openFileManager(Context context) {
		// Premium Version
		Intent premiumIntent = new Intent();
		premiumIntent.setClassName("com.tordaro.SmartFileManagerPro",
				"com.tordaro.SmartFileManagerPro.FileManager");
		// Base Version
		Intent baseIntent = new Intent();
		baseIntent.setClassName("com.tordaro.SmartFileManager",
				"com.tordaro.SmartFileManager.FileManager");
		// Maket
		Uri uri = Uri.parse("market://details?id=com.tordaro.SmartFileManager");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		premiumIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityFirstAvailable(context, premiumIntent, baseIntent, intent);
	}

	public static void openNotepad(Context context) {
		Intent localIntent = new Intent();
		localIntent.setClassName("com.james.SmartNotepad", "com.james.SmartNotepad.NoteList");

		Uri uri = Uri.parse("market://details?id=com.james.SmartNotepad");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityOrMarket(context, localIntent, intent);
	}

	/**
	 * Targets this app's own package and MainActivity, with the store page as the fallback.
	 */
	public static void openQuickSettings(Context context) {
		Intent localIntent = new Intent();
		localIntent.setClassName("com.tordaro.SmartQuickSettingsxiaomi",
				"com.tordaro.SmartQuickSettingsxiaomi.MainActivity");

		Uri uri = Uri.parse("market://details?id=com.tordaro.SmartQuickSettingsxiaomi");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityOrMarket(context, localIntent, intent);
	}

	public static void openTranslator(Context context) {
		Intent localIntent = new Intent();
		localIntent.setClassName("com.james.GGTranslate", "com.james.GGTranslate.TranslateActivity");

		Uri uri = Uri.parse("market://details?id=com.james.GGTranslate");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityOrMarket(context, localIntent, intent);
	}

	public static void openCalculator(Context context) {
		Intent localIntent = new Intent();
		localIntent.setClassName("com.james.SmartCalculator",
				"com.james.SmartCalculator.MainActivity");

		Uri uri = Uri.parse("market://details?id=com.james.SmartCalculator");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityOrMarket(context, localIntent, intent);
	}

	public static void openCamera(Context context) {
		Intent localIntent = new Intent();
		localIntent.setClassName("com.tordaro.smartcamera", "com.tordaro.smartcamera.MainActivity");

		Uri uri = Uri.parse("market://details?id=com.tordaro.smartcamera");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityOrMarket(context, localIntent, intent);
	}

	public static void openDday(Context context) {
		Intent localIntent = new Intent();
		localIntent.setClassName("com.tordaro.smartdday", "com.tordaro.smartdday.MainActivity");

		Uri uri = Uri.parse("market://details?id=com.tordaro.smartdday");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityOrMarket(context, localIntent, intent);
	}

	public static void openPoliceSiren(Context context) {
		Intent localIntent = new Intent();
		localIntent.setClassName("com.james.PoliceSiren", "com.james.PoliceSiren.PoliceSiren");

		Uri uri = Uri.parse("market://details?id=com.james.PoliceSiren");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityOrMarket(context, localIntent, intent);
	}

	public static void openPasswordManager(Context context) {
		Intent localIntent = new Intent();
		localIntent.setClassName("com.tordaro.smartpassword",
				"com.tordaro.smartpassword.activity.IntroActivity");

		Uri uri = Uri.parse("market://details?id=com.tordaro.smartpassword");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivityOrMarket(context, localIntent, intent);
	}

	/**
	 * Every failure is swallowed, including a missing string resource or no app able to handle the
	 * share.
	 */
	public static void shareApp(Context context) {
		try {
			// With an app_name of "X" the subject line reads "[ X ]".
			String subject = "[ " + context.getString(R.string.app_name) + " ]";
			// The package name is appended directly after the first recommendation text, so that
			// text must end where the package name belongs.
			String body = context.getString(R.string.link_text_app_recommend_01)
					+ context.getPackageName();
			// The final text is the subject, a blank line, the body, a blank line, and the closing
			// text, all sent as EXTRA_TEXT.
			String message = subject + "\n\n" + body + "\n\n"
					+ context.getString(R.string.link_text_app_recommend_02);
			Intent localIntent = new Intent(Intent.ACTION_SEND);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(Intent.EXTRA_TEXT, message);
			localIntent.setType("text/plain");
			// createChooser shows the target picker on every share rather than using a remembered
			// default handler.
			context.startActivity(Intent.createChooser(localIntent,
					context.getString(R.string.link_menu_share)));
		} catch (Exception e) {
			// do nothing
		}
	}
}
