package com.google.android.gms.ads.interstitial;

/**
 * Stand-in for Google Mobile Ads' fullscreen ad load callback.
 */
public abstract class InterstitialAdLoadCallback {
    public abstract void onAdLoaded(InterstitialAd interstitialAd);
}
