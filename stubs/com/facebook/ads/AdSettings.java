// Stand-in for the Audience Network SDK's AdSettings (com.facebook.ads), which is not served
// here. Test devices are only logged.
package com.facebook.ads;

import android.util.Log;

public class AdSettings {

    public static void addTestDevice(String deviceHash) {
        Log.i("AdSettings", "addTestDevice " + deviceHash);
    }
}
