package com.syrorel.ilauncher;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class DrawableLoader {

    /**
     * Loads a drawable resource with the given theme, which may be null.
     */
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
