/*
 * Starts the Audience Network SDK with a new instance of this class as its init listener, which
 * logs the SDK's result message under the FBAudienceNetwork tag.
 */
package com.syrorel.ilauncher;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;

public class AudienceNetworkInitializer implements AudienceNetworkAds.InitListener {

    /**
     * Initializes the Audience Network SDK and logs the result.
     */
    public static void initialize(Context context) {
        AudienceNetworkAds.buildInitSettings(context)
                .withInitListener(new AudienceNetworkInitializer())
                .initialize();
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        Logger.log("FBAudienceNetwork", result.getMessage());
    }
}
