package com.kakao.adfit.common.report;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.kakao.adfit.common.report.core.AppInfo;
import com.kakao.adfit.common.report.core.CrashReportBuilder;
import com.kakao.adfit.common.report.core.LogStore;
import com.kakao.adfit.common.report.core.ReportData;
import com.kakao.adfit.common.report.core.ReportKey;
import com.kakao.adfit.common.report.core.ReportManager;

import java.util.Map;

/**
 * MobileReportLib인터페이스 <br />
 * Android Application을 Crash Report Server에 등록한다.
 * 
 */
public final class MobileReporter {
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance.
	 */
	private static volatile MobileReporter instance = null;
	private boolean initialized = false;

	
	private MobileReporter() {
	}

	public static MobileReporter getInstance() {
		if (instance == null) {
			synchronized (MobileReporter.class) {
				if (instance == null) {
					instance = new MobileReporter();
				}
			}
		}

		return instance;
	}

	/**
	 * Repeat calls after success do nothing, so a second serviceName is ignored.
	 */
	public void initialize(Context context, String serviceName) {
		if (initialized) {
			return;
		}

		if (context == null) {
			throw new IllegalArgumentException("Application is required");
		}

		if (TextUtils.isEmpty(serviceName)) {
			throw new IllegalArgumentException("The service name for reporting is required");
		}
		
		// permission 2개 확인 후에 initialize 수행
		if (!AppInfo.hasPermission(context, Manifest.permission.INTERNET)) {
			return;
		}
		
		if (!AppInfo.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
			return;
		}

		try {
			// The builder must exist before the service name is set on it, so init comes before
			// the setter and start.
			ReportManager.getInstance().init(context);
			ReportManager.getInstance().getReportBuilder().setServiceName(serviceName);
			ReportManager.getInstance().start();
			
			LogStore.init();

			// Set only after every step succeeds; a failure is logged and a later initialize call
			// may try again.
			initialized = true;
		} catch (Throwable e) {
			Log.e("MobileReportLib", "[initializeLibrary] " + e.getLocalizedMessage());
		}
	}

	/**
	 * WebView가 위치한 URL을 셋팅한다.<br />
	 * Crash report시 referer정보로 전송된다.
	 * @param url Webview에 입력된 URL. null 이면 referer 없이 전송된다. 
	 */
	public void setCurrentWebViewUrl(String url) {
		if (!initialized) {
			return;
		}
		
		try {
			ReportManager.getInstance().getReportBuilder().setRefererUrl(url);
		} catch (Throwable e) {
			Log.e("MobileReportLib", "[setCurrentWebViewUrl] " + e.getLocalizedMessage());
		}
	}

	/**
	 * Exception(throwable) 정보를 report한다. <br />
	 * 전달하는 throwable이 null 이면 수행되지 않는다.
	 * @param throwable 발생한 Exception정보
	 */
	public void reportException(Throwable throwable) {
		reportException(throwable, null);
	}

	/**
	 * Exception(throwable) 정보를 report한다. <br />
	 * 전달하는 throwable이 null 이면 수행되지 않는다.
	 * @param throwable 발생한 Exception정보
	 * @param serviceName 발생한 Exception객체의 service명
	 */
	public void reportException(Throwable throwable, String serviceName) {
		if (!initialized) {
			return;
		}

		if (throwable == null) {
			return;
		}

		try {
			ReportManager manager = ReportManager.getInstance();

			CrashReportBuilder rb = manager.getReportBuilder();
			ReportData data = rb.createCrashData(throwable);
			if (!TextUtils.isEmpty(serviceName)) {
				data.put(ReportKey.SERVICE, serviceName);
			}
			// Overrides the error type from createCrashData so caught exceptions are reported
			// under a separate key.
			data.put(ReportKey.KEY, "AND_CUSTOM_CAUGHT_EXCEPTION");
			manager.send(data);
		} catch (Throwable e) {
			Log.e("MobileReportLib", "[sendCrashReport] " + e.getLocalizedMessage());
		}
	}

	/**
	 * Crash 정보(보고서)에 사용자가 정의한 custom data를 추가한다. <br />
	 * 사용자가 정의한 데이터는 key-value 유형이어야 최종 report시 데이터 포맷이 만족된다.
	 * @param customData key-value 포맷의 사용자 정의 데이터
	 */
	public void setCustomData(Map<String, String> customData) {
		if (!initialized) {
			return;
		}
		
		try {
			ReportManager.getInstance().getReportBuilder().setCustomData(customData);
		} catch (Throwable e) {
			Log.e("MobileReportLib", "[setCustomData] " + e.getLocalizedMessage());
		}
	}

	/**
	 * MobileReporter 버전 표기
	 * @return Reporter의 사용되어 지는 버전
	 */
	public String getVersion() {
		return "2.0.7-v7a";
	}
	
	public void addLogData(String line) {
		if (!initialized) {
			return;
		}
		
		try {
			LogStore.add(line);
		} catch (Throwable e) {
			Log.e("MobileReportLib", "[addLogData] " + e.getLocalizedMessage());
		}
	}
	
	public void reserved() {
		
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public void sendPendingCrashReport() {
		if (!initialized) {
			return;
		}
		try {
			ReportManager manager = ReportManager.getInstance();
			// A null payload is passed on purpose; what ReportManager does with it is decided
			// there.
			manager.send(null);
			
		} catch (Throwable e) {
			Log.e("MobileReportLib", "[sendPendingCrashReport] " + e.getLocalizedMessage());
		}		
	}
}
