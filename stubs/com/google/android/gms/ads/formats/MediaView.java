// Stand-in for the Google Mobile Ads SDK's MediaView (com.google.android.gms.ads.formats), which
// is not served here: a plain container for layouts.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    /**
     * Only the inflation constructor exists here; the SDK's MediaView can also be built from a
     * Context alone.
     */
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
