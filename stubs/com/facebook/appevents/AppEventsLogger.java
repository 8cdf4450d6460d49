// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents), which is not served
// here. Activation sends nothing; it is only logged.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Application application) {
        Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}
