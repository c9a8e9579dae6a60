package com.kakao.adfit.common.report.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom log lines that the next crash report carries, in the order they were added.
 */
public final class LogStore {
	private static final List<String> lines = new ArrayList<>();

	public static synchronized void init() {
		lines.clear();
	}

	public static synchronized void add(String line) {
		lines.add(line);
	}

	/**
	 * One line each, empty ones dropped.
	 */
	public static synchronized String getLogData() {
		return ReportManager.getInstance().getReportBuilder().joinLines(lines.toArray(new String[0]));
	}
}
