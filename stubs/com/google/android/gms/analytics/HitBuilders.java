package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Google Analytics replacement (see GoogleAnalytics): builds the parameters of a
 * screen-view hit.
 */
public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
