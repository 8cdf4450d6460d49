/*
 * Base for custom views whose subclasses name a styleable set, read it and then finish setting up.
 * All three constructors funnel into the last one, which runs that set-up during construction.
 * radius is kept in step with the view's size.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.syrorel.ilauncher.Logger;

/**
 * A view styled from its XML attributes: initPaint reads the attributes of getStyleable() through
 * readAttributes, then calls onInit. radius is the shorter side, so a circle of that diameter
 * just fills the view.
 */
public abstract class StyledView extends View {

    protected int radius;

    public StyledView(Context context) {
        this(context, null);
    }

    public StyledView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs inside the View constructor, before the subclass's field initializers; a subclass
        // field given an initial value overwrites what readAttributes or onInit stored in it.
        initPaint(context, attrs, defStyleAttr);
    }

    protected void initPaint(Context context, AttributeSet attrs, int defStyleAttr) {
        // A view built in code has no attributes, so readAttributes is skipped and subclasses need
        // usable defaults; onInit still runs.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, getStyleable(), defStyleAttr, 0);
            readAttributes(ta);
            ta.recycle();
        }
        onInit();
    }

    protected abstract void readAttributes(TypedArray ta);

    protected abstract int[] getStyleable();

    protected abstract void onInit();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The shorter side, e.g. 120×80 gives 80; it stays 0 until the first size change.
        radius = Math.min(w, h);
    }

    protected void log(String msg) {
        // Tags by the runtime subclass's simple name, so each subclass logs under its own tag.
        Logger.d(getClass().getSimpleName(), msg);
    }
}
