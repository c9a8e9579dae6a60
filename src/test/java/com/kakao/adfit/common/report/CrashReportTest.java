/*
 * Tests crash reporting from start to finish. The first test sends a caught exception to a local
 * ReportServer and checks the report's fields. It then stops the server, so a caught exception and
 * an uncaught exception are kept in the adfit_reports folder, restarts the server and expects
 * sendPendingCrashReport to deliver both and empty the folder. The second test checks the KEY that
 * CrashReportBuilder chooses for a null pointer exception, for a WebView frame without a referer
 * and for a WebView frame with one.
 */
package com.kakao.adfit.common.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.kakao.adfit.common.report.core.CrashReportBuilder;
import com.kakao.adfit.common.report.core.ReportManager;
import com.kakao.adfit.common.report.server.ReportServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** Reads the reports in the folder, as a map from each one's first stack trace line. */
    private static Map<String, JSONObject> reports(File folder) throws Exception {
        Map<String, JSONObject> reports = new HashMap<>();
        for (File file : folder.listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            if (text.isEmpty()) {
                continue; // created, not yet written: read on the next round
            }
            JSONObject report = new JSONObject(text);
            // Keyed by the first stack trace line, such as "java.lang.IllegalStateException:
            // boom"; two reports with the same first line end up as one entry.
            reports.put(report.getString("__STACK_TRACE").split("\n")[0], report);
        }
        return reports;
    }

    /** Waits for the folder to hold a report for each of the exceptions given. */
    private static Map<String, JSONObject> await(File folder, String... exceptions) throws Exception {
        // Reports are written on worker threads, so this polls up to 100 times at 100 ms, about 10
        // seconds, before the assertion fails.
        for (int i = 0; i < 100 && !reports(folder).keySet().containsAll(Arrays.asList(exceptions)); i++) {
            Thread.sleep(100);
        }
        assertTrue(reports(folder).keySet().containsAll(Arrays.asList(exceptions)));
        return reports(folder);
    }

    @Test
    public void reportsReachTheServerOrWaitForItToComeBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // What a device has and Robolectric leaves out: a named network and the battery's state.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo has no setter for its type name, so the field is set by reflection. The test
        // expects the report to show it as "wifi".
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(wifi, "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // A level of 45 on a scale of 100 is expected to read as "45.0%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        File received = Files.createTempDirectory("reports").toFile();
        // The server writes each report it receives into the received folder, which await reads.
        HttpServer server = ReportServer.start(8765, received);

        MobileReporter reporter = MobileReporter.getInstance();
        reporter.initialize(app, "service");
        // The map is expected to arrive as the JSON text {"user":"42"}.
        reporter.setCustomData(Collections.singletonMap("user", "42"));
        // The single log line is expected back with a trailing newline.
        reporter.addLogData("opened the sound settings");
        reporter.reportException(new IllegalStateException("boom"));
        JSONObject report = await(received, "java.lang.IllegalStateException: boom")
                .get("java.lang.IllegalStateException: boom");
        assertEquals("service", report.getString("SERVICE"));
        assertEquals("AND_CUSTOM_CAUGHT_EXCEPTION", report.getString("KEY"));
        assertEquals("{\"user\":\"42\"}", report.getString("__USER_CUSTOM_DATA"));
        assertEquals("opened the sound settings\n", report.getString("__CUSTOM_LOG_DATA"));
        assertEquals("wifi", report.getString("__NETWORK"));
        assertEquals("45.0%", report.getString("__BATTERY_STATUS"));
        // stop(0) shuts the server down at once, so the next post fails and the report is kept.
        server.stop(0);

        // While the server is down, a caught and an uncaught exception are kept.
        reporter.reportException(new IllegalStateException("offline"));
        File kept = new File(app.getFilesDir(), "adfit_reports");
        await(kept, "java.lang.IllegalStateException: offline");
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new NullPointerException("crash");
            }
        });
        // The thread dies from its exception, which reaches the default uncaught handler. join
        // waits for that before the folder is polled.
        crashing.start();
        crashing.join();
        assertEquals("AND_JAVA_NULL_POINTER_ACCESS",
                await(kept, "java.lang.NullPointerException: crash").get("java.lang.NullPointerException: crash").getString("KEY"));

        // The same port is reused, so the kept reports reach the server again.
        server = ReportServer.start(8765, received);
        reporter.sendPendingCrashReport();
        await(received, "java.lang.IllegalStateException: offline", "java.lang.NullPointerException: crash");
        // A kept file is deleted only after its own post succeeds, which can happen after the
        // server has stored it, so the test waits for the folder to empty.
        for (int i = 0; i < 100 && kept.list().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, kept.list().length);
        server.stop(0);
    }

    @Test
    public void errorTypeNamesWebViewNullPointerOrGeneralErrors() throws Exception {
        // The builder is set up through ReportManager directly, without MobileReporter.
        ReportManager.getInstance().init(RuntimeEnvironment.getApplication());
        CrashReportBuilder builder = ReportManager.getInstance().getReportBuilder();
        assertEquals("AND_JAVA_NULL_POINTER_ACCESS",
                new JSONObject(builder.createCrashData(new NullPointerException()).toJson()).getString("KEY"));
        Exception fromWebView = new RuntimeException();
        fromWebView.setStackTrace(new StackTraceElement[] { new StackTraceElement("android.webkit.WebView", "loadUrl", null, 1) });
        // A WebView frame alone is not enough; without a referer the error stays general.
        assertEquals("AND_JAVA_GENERAL_ERROR",
                new JSONObject(builder.createCrashData(fromWebView).toJson()).getString("KEY"));

        builder.setRefererUrl("https://example.com/page");
        JSONObject report = new JSONObject(builder.createCrashData(fromWebView).toJson());
        assertEquals("AND_JAVA_WEBVIEW_ERROR", report.getString("KEY"));
        // HOST is expected to be only the host part of the referer URL.
        assertEquals("example.com", report.getString("HOST"));
        assertEquals("https://example.com/page", report.getString("REFERER"));
        // ReportManager is a process-wide singleton, so the referer is cleared before other code
        // uses this builder.
        builder.setRefererUrl(null);
    }
}
