package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (see AdView): it carries nothing, as no ad server
 * exists here.
 */
public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
