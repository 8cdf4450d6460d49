// Stand-in for the Google Mobile Ads SDK's MobileAds (com.google.android.gms.ads), which is not
// served here. Initialising only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialize " + appId);
    }
}
