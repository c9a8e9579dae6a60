package com.kakao.adfit.common.report.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One crash report: its fields by ReportKey, sent as a JSON object keyed by their names. A null
 * value leaves the field out.
 */
public class ReportData {
	private final JSONObject json = new JSONObject();

	public void put(ReportKey key, String value) {
		try {
			json.put(key.name(), value);
		} catch (JSONException e) {
			// A String value and a non-null name never fail.
		}
	}

	public String toJson() {
		return json.toString();
	}
}
