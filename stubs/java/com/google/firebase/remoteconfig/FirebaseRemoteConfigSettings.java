package com.google.firebase.remoteconfig;

/**
 * Stand-in for the remote-config service's settings, which cannot be had here. The stand-in
 * fetches on every call, so the minimum fetch interval changes nothing.
 */
public final class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    /** The settings' builder. */
    public static final class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
