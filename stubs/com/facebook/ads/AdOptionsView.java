// Stand-in for the Audience Network SDK's AdOptionsView (com.facebook.ads), which is not served
// here: the "AdChoices" mark of an ad, shown as a word.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdOptionsView extends TextView {

    /**
     * The ad and layout are ignored and a tap does nothing, where the SDK's view shows the
     * AdChoices icon that opens the ad's options.
     */
    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout layout) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
    }
}
