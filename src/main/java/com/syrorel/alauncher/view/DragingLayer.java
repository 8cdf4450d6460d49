/*
 * Holds the item being dragged and paints it on its own layer. startDrag takes the item, moveDrag
 * shifts its bounds by each finger step, and showDropRect snaps or slides it into the slot before
 * endDrop hands it to the workspace. setWorkspace must be called before the first drop, because
 * endDrop calls the workspace.
 */
package com.syrorel.alauncher.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the dragged item over the home screen, where the finger moves it. A drop slides it into
 * the slot it goes to, then hands it to the workspace; isDragging is true while it slides.
 */
public class DragingLayer extends View {

    /**
     * The item that onDraw paints; null when nothing is dragged, and then moveDrag and onDraw do
     * nothing.
     */
    private AppIconHost item;
    private WorkSpace workspace;
    /**
     * Set only while a drop slides and reset to null when the slide ends, which makes isDragging
     * false again.
     */
    private ValueAnimator dropAnimator;

    public DragingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWorkspace(WorkSpace workspace) {
        this.workspace = workspace;
    }

    public void startDrag(AppIconHost item) {
        this.item = item;
        invalidate();
    }

    public void moveDrag(int dx, int dy) {
        if (item != null) {
            item.bounds.offset(dx, dy);
            invalidate();
        }
    }

    public boolean isDragging() {
        return dropAnimator != null && dropAnimator.isRunning();
    }

    /**
     * Moves the dragged item to the slot, in 200 ms when animated, then ends the drag there.
     */
    public void showDropRect(final Rect rect, boolean animate) {
        // The listeners use this local copy, so the item handed to the workspace is the one the
        // drop began with.
        final AppIconHost dropped = item;
        // A second drop during the slide is ignored, so one drag never ends twice.
        if (dropped == null || isDragging()) {
            return;
        }
        if (!animate) {
            dropped.bounds.set(rect);
            endDrop(dropped);
            return;
        }
        final Rect from = new Rect(dropped.bounds);
        dropAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(200);
        dropAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // Each edge moves in a straight line: a left going from 100 to 300 is at 200 when
                // f is 0.5.
                dropped.bounds.set((int) (from.left + (rect.left - from.left) * f), (int) (from.top + (rect.top - from.top) * f),
                        (int) (from.right + (rect.right - from.right) * f), (int) (from.bottom + (rect.bottom - from.bottom) * f));
                invalidate();
            }
        });
        dropAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dropAnimator = null;
                endDrop(dropped);
            }
        });
        dropAnimator.start();
    }

    private void endDrop(AppIconHost dropped) {
        // Cleared first so the next onDraw no longer paints the item now passed to the workspace.
        item = null;
        workspace.endDrag(dropped);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (item != null) {
            item.draw(canvas);
        }
    }
}
