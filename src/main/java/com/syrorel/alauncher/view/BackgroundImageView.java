/*
 * An ImageView subclass with only the one-argument constructor, so it can be built in code but not
 * inflated from XML.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The blurred screenshot behind a layer of the home screen.
 */
public class BackgroundImageView extends ImageView {

    public BackgroundImageView(Context context) {
        super(context);
    }
}
