package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Small replacement for Google Analytics (play-services-analytics does not resolve here): nothing
 * is uploaded; every hit its trackers send is kept here, in order.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public final List<Map<String, String>> hits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }
}
