package com.kakao.adfit.common.report.core;

import android.content.Context;
import android.text.format.Time;

import com.kakao.adfit.ads.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds crash reports and posts them to the crash-report server named by
 * R.string.adfit_report_server. A report that cannot be posted is kept as a file until
 * send(null) posts it.
 */
public class ReportManager {
	private static ReportManager instance;

	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private CrashReportBuilder reportBuilder;
	private File pendingDir;
	private String serverUrl;

	public static synchronized ReportManager getInstance() {
		if (instance == null) {
			instance = new ReportManager();
		}
		return instance;
	}

	/**
	 * The builder gets the time of this call as the app's start time.
	 */
	public void init(Context context) {
		Time startTime = new Time();
		startTime.setToNow();
		reportBuilder = new CrashReportBuilder(context.getApplicationContext(), startTime);
		pendingDir = new File(context.getFilesDir(), "adfit_reports");
		pendingDir.mkdirs();
		serverUrl = context.getString(R.string.adfit_report_server);
	}

	public CrashReportBuilder getReportBuilder() {
		return reportBuilder;
	}

	/**
	 * An uncaught exception is kept as a report, to be sent later, before the previous handler
	 * runs.
	 */
	public void start() {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				try {
					keep(reportBuilder.createCrashData(e).toJson());
				} catch (IOException ignored) {
				}
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}

	/**
	 * Posts the report on a worker thread and keeps it when that fails; with null, posts the kept
	 * reports instead and drops each one that arrives.
	 */
	public void send(final ReportData data) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (data != null) {
						String json = data.toJson();
						if (!post(json)) {
							keep(json);
						}
						return;
					}
					for (File file : pendingDir.listFiles()) {
						byte[] bytes = new byte[(int) file.length()];
						try (FileInputStream in = new FileInputStream(file)) {
							in.read(bytes);
						}
						if (post(new String(bytes, "UTF-8"))) {
							file.delete();
						}
					}
				} catch (IOException ignored) {
				}
			}
		});
	}

	private void keep(String json) throws IOException {
		File file = File.createTempFile("report", ".json", pendingDir);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	private boolean post(String json) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
			int status = connection.getResponseCode();
			connection.disconnect();
			return status >= 200 && status < 300;
		} catch (IOException e) {
			return false;
		}
	}
}
