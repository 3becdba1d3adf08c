package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' initialization status: the app reads nothing from it.
 */
public interface InitializationStatus {
}
