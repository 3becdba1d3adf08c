package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings: with no config server there is no fetch to
 * throttle, so the interval is taken and not used.
 */
public final class FirebaseRemoteConfigSettings {

    public static final class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
