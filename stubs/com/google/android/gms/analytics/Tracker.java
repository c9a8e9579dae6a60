package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Google Analytics replacement (see GoogleAnalytics): a hit is stamped with the
 * current screen name and kept by the GoogleAnalytics instance that made this tracker.
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", screenName);
        synchronized (analytics) {
            analytics.hits.add(hit);
        }
    }
}
