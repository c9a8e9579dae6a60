package com.kakao.adfit.ads;

/**
 * Stand-in for the AdFit SDK's banner listener (see ba.BannerAdView).
 */
public interface AdListener {
    void onAdClicked();

    void onAdFailed(int errorCode);

    void onAdLoaded();
}
