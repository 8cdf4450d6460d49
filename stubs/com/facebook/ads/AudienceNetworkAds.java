// Stand-in for the Audience Network SDK's AudienceNetworkAds (com.facebook.ads), which is not
// served here. It runs no ads process and reports the SDK as initialised.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final String message;

        InitResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Calls the listener at once, inside initialize(), with a fixed message; the SDK
         * initialises in the background and reports later.
         */
        public void initialize() {
            if (listener != null) {
                listener.onInitialized(new InitResult("Initialized"));
            }
        }
    }

    public static boolean isInAdsProcess(Context context) {
        return false;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }
}
