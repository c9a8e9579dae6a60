package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.view.View;

import com.kakao.adfit.ads.AdListener;

/**
 * Stand-in for the AdFit SDK's banner, which does not resolve here and is not rebuilt. No ad
 * server exists, so every load tells the listener that it failed with a network error.
 */
public class BannerAdView extends View {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdListener adListener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setClientId(String clientId) {
    }

    public void setRequestInterval(int seconds) {
    }

    public void setAdUnitSize(String size) {
    }

    public void loadAd() {
        if (adListener != null) {
            adListener.onAdFailed(ERROR_CODE_NETWORK_ERROR);
        }
    }

    public void destroy() {
    }
}
