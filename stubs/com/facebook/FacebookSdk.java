// Stand-in for the Facebook SDK's FacebookSdk (com.facebook), which is not served here.
// Initialising only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
    }
}
