/*
 * Exercises the app's helper classes under Robolectric. The tests cover toasts gated by the
 * PREFERENCE_TOAST preference, a progress dialog, colour naming, capitalizing, font-size pairs,
 * starting the first activity that resolves, launching companion apps, calling Wi-Fi methods by
 * name, and looking up packages. They also cover date formats picked by preference or by country,
 * finding the SD card folder, and a TextView that shrinks its text to fit. Results are read back
 * through Robolectric shadows of the application, toasts and views.
 */
package com.tordaro.SmartQuickSettingsxiaomi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.tordaro.SmartQuickSettingsxiaomi.activity.SoundSettings;
import com.tordaro.SmartQuickSettingsxiaomi.classes.QuickSettingsApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void toastsShowUnlessTurnedOff() {
        // QuickSettingsApp.showToast takes no context, yet its text still reaches the toast
        // shadow.
        QuickSettingsApp.showToast("first");
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        // Once PREFERENCE_TOAST is false, CommonUtils.showToast shows nothing, so the latest toast
        // text stays "first".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREFERENCE_TOAST", false).commit();
        CommonUtils.showToast(app, "second");
        assertEquals("first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressDialogShowsItsLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog must be created from an Activity that has been set up, because showing a
        // dialog needs a window.
        ProgressDialog dialog = CommonUtils.showProgressDialog(activity);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void colourNamesCheckWhiteBlackAndGrayBeforeTheHue() {
        // 0xFF100000 has only a red channel but is named BLACK, and 0xFF808080 with equal channels
        // is GRAY, so darkness and greyness are settled before any hue. 0xFFFF0040 carries some
        // blue and is still RED.
        assertEquals("WHITE", CommonUtils.colorName(0xFFF0F8F0));
        assertEquals("BLACK", CommonUtils.colorName(0xFF100000));
        assertEquals("GRAY", CommonUtils.colorName(0xFF808080));
        assertEquals("GREEN", CommonUtils.colorName(0xFF00FF00));
        assertEquals("RED", CommonUtils.colorName(0xFFFF0040));
    }

    @Test
    public void capitalizeKeepsOnlyTheFirstLetterUpper() {
        assertEquals("Hello", CommonUtils.capitalize("hELLO"));
        // An empty string comes back empty.
        assertEquals("", CommonUtils.capitalize(""));
    }

    @Test
    public void fontSizesFallBackToTheFourteenPair() {
        // "18" gives the pair 18 and 14, while "11" and null both get the 14 and 10 fallback pair.
        assertArrayEquals(new Float[] { 18f, 14f }, CommonUtils.getFontSizes(app, "18"));
        assertArrayEquals(new Float[] { 14f, 10f }, CommonUtils.getFontSizes(app, "11"));
        assertArrayEquals(new Float[] { 14f, 10f }, CommonUtils.getFontSizes(app, null));
    }

    @Test
    public void firstStartableActivityWinsAndNoneToasts() {
        // With activity checking on, the shadow application refuses intents that resolve to no
        // activity, so the missing package fails and the helper moves on to the next intent.
        shadowOf(app).checkActivities(true);
        Intent missing = new Intent().setClassName("com.example.missing", "com.example.missing.Main")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent sound = new Intent(app, SoundSettings.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The helper returns true once one intent starts, and SoundSettings is the intent
        // recorded.
        assertTrue(CommonUtils.startFirstAvailableActivity(app, missing, sound));
        assertEquals(SoundSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // When every intent fails, the helper returns false and toasts "Not found Activity!".
        assertFalse(CommonUtils.startFirstAvailableActivity(app, missing));
        assertEquals("Not found Activity!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumCompanionsStartInANewTaskFromTheApplication() {
        // Both launches start from the application context. ANDing both flag sets with
        // FLAG_ACTIVITY_NEW_TASK checks that each intent carries that flag.
        AppLauncher.openCurrencyConverter(app);
        Intent converter = shadowOf(app).getNextStartedActivity();
        AppLauncher.openFileManager(app);
        Intent fileManager = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tordaro.SmartAllCurrencyConverterPro", converter.getComponent().getPackageName());
        assertEquals("com.tordaro.SmartFileManagerPro", fileManager.getComponent().getPackageName());
        assertTrue((converter.getFlags() & fileManager.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void wifiMethodsAreCalledByNameAndPackagesLookedUp() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // invokeWifiBooleanMethod calls the WifiManager method by its name, and an unknown name
        // yields false instead of throwing.
        assertTrue(CommonUtils.invokeWifiBooleanMethod(app, "isWifiEnabled"));
        assertFalse(CommonUtils.invokeWifiBooleanMethod(app, "noSuchMethod"));
        // The result is true when one of the listed packages is installed, here the app's own, and
        // false when none is.
        assertTrue(CommonUtils.areAppsInstalled(app, "com.example.missing", app.getPackageName()));
        assertFalse(CommonUtils.areAppsInstalled(app, "com.example.missing"));
    }

    @Test
    public void dateFormatFollowsThePreferenceOrTheCountry() {
        // With no preference set, the country decides the format: Korea gets year first, the US
        // month first and France day first.
        RuntimeEnvironment.setQualifiers("ko-rKR");
        assertEquals("yyyy/MM/dd HH:mm:ss", DateFormats.getDateFormat(app));
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("MM/dd/yyyy HH:mm:ss", DateFormats.getDateFormat(app));
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertEquals("dd/MM/yyyy HH:mm:ss", DateFormats.getDateFormat(app));
        // A preference value of "3" overrides the French default and gives the year-first pattern.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREFERENCE_DATE_FORMAT", "3").commit();
        assertEquals("yyyy/MM/dd HH:mm:ss", DateFormats.getDateFormat(app));
    }

    @Test
    public void sdCardDirectoryFallsBackWithoutAMountedCard() {
        // No vold card is mounted here and no external files folder lies under a storage path.
        assertEquals(null, FileUtils.findExternalSdPath());
        // With no card found, getMicroSdCardDirectory falls back to "/storage/extSdCard".
        assertEquals("/storage/extSdCard", FileUtils.getMicroSdCardDirectory(app));

        // A removed volume leaves a null entry beside the card that is still there.
        final File card = new File("/storage/1234-5678/Android/data/files");
        // Overriding getExternalFilesDirs on a ContextWrapper sets exactly which folders the
        // lookup sees.
        Context removedVolume = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[] { card, null };
            }
        };
        // The null entry is skipped and the remaining folder path is returned unchanged.
        assertEquals(card.toString(), FileUtils.getMicroSdCardDirectory(removedVolume));
    }

    /**
     * Native graphics mode gives real text measurement, which the width check below depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontFitTextViewShrinksLongTextToItsWidth() {
        FontFitTextView view = new FontFitTextView(app);
        float defaultSize = view.getTextSize();
        // Laying the view out at 100 by 40 pixels gives it a width before any text is set, so
        // setText can measure against it.
        view.layout(0, 0, 100, 40);
        String text = "A title far too long for a hundred pixels";
        view.setText(text);
        assertTrue(view.getTextSize() < defaultSize);
        // The reduced size makes the text measure at most the 100-pixel width.
        assertTrue(view.getPaint().measureText(text) <= 100);
        view.setText("Short");
        // Short text fits at the default size, so the size goes back to it exactly.
        assertEquals(defaultSize, view.getTextSize(), 0f);
    }
}
