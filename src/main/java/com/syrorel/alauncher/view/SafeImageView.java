/*
 * Wraps ImageView's drawing in a catch of RuntimeException; in every other way it is a plain
 * ImageView built from XML attributes.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that skips a frame instead of crashing when its bitmap was recycled meanwhile.
 */
public class SafeImageView extends ImageView {

    public SafeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any RuntimeException is dropped without logging, not only the one from a recycled
        // bitmap; the next invalidate simply tries to draw again.
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
        }
    }
}
