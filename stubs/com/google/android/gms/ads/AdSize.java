package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads banner sizes (see AdView).
 */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
