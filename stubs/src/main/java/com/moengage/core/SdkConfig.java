// Stand-in for the core SDK's configuration (the core SDK is not served): one shared, mutable
// instance that the app fills in.
package com.moengage.core;

public class SdkConfig {

    private static final SdkConfig CONFIG = new SdkConfig();

    public final PushConfig push = new PushConfig();

    public static SdkConfig getConfig() {
        return CONFIG;
    }

    public static class PushConfig {
        /** Seconds before a failed Mi Push registration is tried again. */
        public long tokenRetryInterval = 20;
        public final MiPushConfig miPush = new MiPushConfig();
    }

    public static class MiPushConfig {
        public String appId;
        public String appKey;
        public boolean registrationEnabled = true;

        public boolean isRegistrationEnabled() {
            return registrationEnabled;
        }
    }
}
