/*
 * Keeps the optional left icon as child 0 and one round dot per page after it. setPageCount adds
 * or removes dots at the end, and setCurrentPage recolours them.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dot per page, the current one solid, after an icon that stands for the search page.
 */
public class PageIndicator extends LinearLayout {

    private View leftIcon;
    private int current;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setLeftIcon(int layoutRes) {
        if (leftIcon != null) {
            removeView(leftIcon);
        }
        leftIcon = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        addView(leftIcon, 0);
    }

    public void setPageCount(int count) {
        // The children after the icon are the dots.
        int first = leftIcon == null ? 0 : 1;
        while (getChildCount() - first > count) {
            removeViewAt(getChildCount() - 1);
        }
        // Dot size in pixels comes from the screen density: 24 px at 480 dpi, with 12 px margins
        // on each side.
        int size = getResources().getDisplayMetrics().densityDpi / 20;
        while (getChildCount() - first < count) {
            View dot = new View(getContext());
            dot.setBackground(new ShapeDrawable(new OvalShape()));
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = size / 2;
            addView(dot, lp);
        }
        // New dots start dimmed, so the current page is painted again.
        setCurrentPage(current);
    }

    public void setCurrentPage(int page) {
        current = page;
        int first = leftIcon == null ? 0 : 1;
        for (int i = first; i < getChildCount(); i++) {
            ((ShapeDrawable) getChildAt(i).getBackground()).getPaint().setColor(i - first == page ? 0xffffffff : 0x66ffffff);
            getChildAt(i).invalidate();
        }
    }
}
