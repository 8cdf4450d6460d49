/*
 * Resizes a bitmap by a factor with filtering.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapScaler {

    /**
     * A filtered copy of the bitmap scaled by the factor; null when it has no pixels left.
     */
    public static Bitmap scale(Bitmap bitmap, Context context, float factor) {
        // Sides are truncated to whole pixels: 99×0.5 gives 49, and factor 0.001 on a 500-pixel
        // side gives 0, so null is returned.
        int w = (int) (bitmap.getWidth() * factor);
        int h = (int) (bitmap.getHeight() * factor);
        if (w <= 0 || h <= 0) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
