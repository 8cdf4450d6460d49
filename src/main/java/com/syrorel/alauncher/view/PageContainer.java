/*
 * Lays DockBase pages in a row, page i at i times the container's width, and shows one page by
 * scrolling itself horizontally. track turns swipes into scrolling, scrollToPage settles the
 * scroll with a Scroller, and every scroll change reapplies the transition effect and updates the
 * indicator. Hit tests and the vacant rect go to the page in focus, which is the page nearest the
 * scroll offset. When this is the workspace's own container, edit mode adds a trailing empty page,
 * and leaving edit mode removes empty pages from the end.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.syrorel.alauncher.model.TransitionEffect;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;

/**
 * DockBase pages side by side, one screen width each, paged by a swipe. Paging shows the saved
 * TransitionEffect and the PageIndicator follows the page. The container of the home layout
 * leaves room at its bottom for the indicator and the dock.
 */
public class PageContainer extends ViewGroup {

    /**
     * The pages in display order; every add or remove changes both this list and the child views.
     */
    private final ArrayList<DockBase> pages = new ArrayList<DockBase>();
    private final Scroller scroller;
    private final int touchSlop;
    private WorkSpace workspace;
    private PageIndicator indicator;
    /**
     * Height left free below the pages. It is set only in onFinishInflate, so a container built in
     * code, such as a folder's, stays at 0 and its pages get the full height.
     */
    private int bottomSpace;
    private boolean shaking;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean paging;

    public PageContainer(Context context) {
        this(context, null);
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bottomSpace = ScreenDimens.getDockHeight() + getResources().getDimensionPixelSize(R.dimen.page_indicator_height);
    }

    public void setWorkspace(WorkSpace workspace) {
        this.workspace = workspace;
        for (DockBase page : pages) {
            page.setWorkspace(workspace);
        }
    }

    public void setIndicator(PageIndicator indicator) {
        this.indicator = indicator;
        updateIndicator();
    }

    /**
     * Every page has rows x columns cells; new pages take the size from ScreenDimens.
     */
    public void setPageSize(int rows, int columns) {
        for (DockBase page : pages) {
            page.setGridSize(rows, columns);
        }
    }

    public void addPage(DockBase page) {
        pages.add(page);
        // A new page takes the container's current edit mode.
        page.setShakingMode(shaking);
        addView(page);
        updateIndicator();
    }

    void removeAllPages() {
        pages.clear();
        removeAllViews();
        // Returns to the first page so the scroll does not point past the pages added next.
        scrollTo(0, 0);
    }

    public DockBase getPage(int index) {
        return pages.get(index);
    }

    public int getTotalPages() {
        return pages.size();
    }

    public int getFocusIndex() {
        if (getWidth() == 0 || pages.isEmpty()) {
            return 0;
        }
        // Rounds to the nearest page: with a 1080 px width, a scroll of 600 gives 0.56 and page 1.
        // The result is then clamped to the pages that exist.
        int index = Math.round((float) getScrollX() / getWidth());
        return Math.max(0, Math.min(index, pages.size() - 1));
    }

    public DockBase getFocusPage() {
        return pages.isEmpty() ? null : pages.get(getFocusIndex());
    }

    public ArrayList<AppIconHost> getItemList() {
        ArrayList<AppIconHost> items = new ArrayList<AppIconHost>();
        for (DockBase page : pages) {
            items.addAll(page.getItemList());
        }
        return items;
    }

    public Rect getVacantRect() {
        // Needs at least one page, because getFocusPage returns null when there are none.
        return getFocusPage().getVacantRect();
    }

    public AppIconHost itemAt(int x, int y, int xOffset, int yOffset) {
        DockBase page = getFocusPage();
        return page == null ? null : page.itemAt(x, y, xOffset, yOffset);
    }

    public AppIconHost hoverTargetAt(int x, int y, int xOffset, int yOffset) {
        DockBase page = getFocusPage();
        return page == null ? null : page.hoverTargetAt(x, y, xOffset, yOffset);
    }

    public int indexAt(int x, int y, int xOffset, int yOffset) {
        DockBase page = getFocusPage();
        return page == null ? -1 : page.indexAt(x, y, xOffset, yOffset);
    }

    /**
     * True while the pages are between two stops, their edges in view.
     */
    public boolean isAtEdge() {
        // A remainder on the scroll means a page edge is on screen: at a scroll of 540 with a 1080
        // px width, this returns true.
        return !scroller.isFinished() || (getWidth() > 0 && getScrollX() % getWidth() != 0);
    }

    public void scrollToPage(int index, boolean animate) {
        // Clamped to the existing pages; with no pages the index ends at 0.
        index = Math.max(0, Math.min(index, pages.size() - 1));
        int dx = index * getWidth() - getScrollX();
        // Stops any settle already running so its remaining distance is not added to the new one.
        scroller.forceFinished(true);
        if (animate) {
            // computeScroll then moves the scroll step by step over 400 ms.
            scroller.startScroll(getScrollX(), 0, dx, 0, 400);
            invalidate();
        } else {
            scrollTo(index * getWidth(), 0);
        }
    }

    public void scrollToNextPage() {
        scrollToPage(getFocusIndex() + 1, true);
    }

    public void scrollToPrevPage() {
        scrollToPage(getFocusIndex() - 1, true);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every scroll step, whether from a finger or the Scroller, reapplies the effect and moves
        // the indicator.
        applyEffect();
        updateIndicator();
    }

    private void updateIndicator() {
        if (indicator != null) {
            indicator.setPageCount(pages.size());
            indicator.setCurrentPage(getFocusIndex());
        }
    }

    /**
     * Sets the pages' transforms for the saved effect from how far each is off the screen.
     */
    private void applyEffect() {
        int effect = TransitionEffect.getSavedEffect(getContext());
        int w = getWidth();
        for (DockBase page : pages) {
            // p is the page's distance from the view in page widths, clamped to -1..1: with a 1080
            // px width, page 1 at left 1080 and a scroll of 540 give 0.5.
            float p = w == 0 ? 0 : Math.max(-1, Math.min(1, (float) (page.getLeft() - getScrollX()) / w));
            // All transforms are reset to neutral first, so switching the saved effect leaves
            // nothing of the previous one behind.
            page.setRotation(0);
            page.setRotationY(0);
            page.setScaleX(1);
            page.setScaleY(1);
            page.setAlpha(1);
            page.setPivotX(w / 2f);
            page.setPivotY(page.getHeight() / 2f);
            if (effect == TransitionEffect.EFFECT_ROTATE) {
                page.setPivotY(page.getHeight());
                // At p 0.5 this turns the page 7.5 degrees about the middle of its bottom edge.
                page.setRotation(p * 15);
            } else if (effect == TransitionEffect.EFFECT_SCALE) {
                // Shrinks the page by up to 30 percent: 0.85 at p 0.5.
                page.setScaleX(1 - Math.abs(p) * 0.3f);
                page.setScaleY(1 - Math.abs(p) * 0.3f);
            } else if (effect == TransitionEffect.EFFECT_WINDMILL) {
                page.setPivotY(0);
                page.setRotation(-p * 30);
            } else if (effect == TransitionEffect.EFFECT_PUSH) {
                page.setAlpha(1 - Math.abs(p));
            } else if (effect == TransitionEffect.EFFECT_CUBE) {
                // Hinges on the edge that touches the page in view: the right edge for a page to
                // the left, the left edge for a page to the right, 45 degrees at p 0.5.
                page.setPivotX(p < 0 ? w : 0);
                page.setRotationY(p * 90);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (DockBase page : pages) {
            page.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, h - bottomSpace), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        for (int i = 0; i < pages.size(); i++) {
            View page = pages.get(i);
            page.layout(i * w, 0, (i + 1) * w, page.getMeasuredHeight());
        }
        // After a size change, unless a swipe or settle is running, the scroll snaps to a whole
        // page of the new width, the one getFocusIndex picks from the old offset.
        if (changed && !paging && scroller.isFinished()) {
            scrollTo(getFocusIndex() * w, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        // Once a swipe passes the slop, the gesture is taken from the pages' children.
        return paging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        // Returning true keeps the moves coming when no child took the down event.
        return true;
    }

    /**
     * Follows a horizontal swipe past the touch slop and settles on the nearest page, or the next
     * one in the direction of a fling.
     */
    private void track(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                paging = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                // Measured from the down point, so a slow drift adds up until it passes the slop;
                // after that, any settle in progress stops.
                if (!paging && Math.abs(x - downX) > touchSlop) {
                    paging = true;
                    scroller.forceFinished(true);
                }
                if (paging) {
                    int max = Math.max(0, (pages.size() - 1) * getWidth());
                    // The scroll follows the finger's step since the last event, kept between the
                    // first and last page.
                    scrollTo((int) Math.max(0, Math.min(max, getScrollX() + lastX - x)), 0);
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (paging && velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    int target = getFocusIndex();
                    if (Math.abs(velocity) > 1000) {
                        // A fling faster than 1000 px/s picks a page from the floor of the scroll:
                        // at 1.2 pages that gives page 1, or page 2 if the finger moves left.
                        // Slower releases settle on the nearest page.
                        target = (int) Math.floor((float) getScrollX() / getWidth()) + (velocity < 0 ? 1 : 0);
                    }
                    scrollToPage(target, true);
                }
                paging = false;
                velocityTracker = null;
                break;
        }
    }

    /**
     * After loading: at least one page, the cells laid out, the first page in view.
     */
    public void onLoadComplete() {
        if (pages.isEmpty() && workspace != null) {
            // Asks the workspace to add a page, so the container never shows with no pages.
            workspace.addPage();
        }
        refreshPages();
        scrollToPage(0, false);
        updateIndicator();
    }

    public void refreshPages() {
        for (DockBase page : pages) {
            page.layoutCells(false);
        }
    }

    /**
     * Lays the items out again in their order with the current grid size, on as many pages as
     * they need.
     */
    public void reload() {
        // Items are collected before the pages are cleared, so their order across pages is kept.
        ArrayList<AppIconHost> items = getItemList();
        for (DockBase page : pages) {
            page.items.clear();
            page.setGridSize(ScreenDimens.getPageRows(), ScreenDimens.getPageColumns());
        }
        int index = 0;
        for (AppIconHost item : items) {
            // Skips full pages and asks the workspace for a new page after the last one; the
            // following pages.get depends on that call adding a page to this container.
            while (pages.get(index).isFull()) {
                index++;
                if (index == pages.size()) {
                    workspace.addPage();
                }
            }
            pages.get(index).items.add(item);
        }
        refreshPages();
    }

    public void onPackageRemoved(String packageName) {
        for (DockBase page : pages) {
            page.onPackageRemoved(packageName);
        }
        // Outside edit mode, passing false again removes any empty pages the removal left at the
        // end.
        if (!shaking) {
            setShakingMode(false);
        }
    }

    /**
     * In edit mode the home pages end with an empty page to move items to; it goes again after.
     */
    public void setShakingMode(boolean shaking) {
        this.shaking = shaking;
        for (DockBase page : pages) {
            page.setShakingMode(shaking);
        }
        // Only the workspace's own container adds or trims pages; a folder's container keeps its
        // pages.
        if (workspace == null || workspace.mPageContainer != this) {
            return;
        }
        // An empty page is added only when the last page holds items, so a second call does not
        // add another.
        if (shaking && (pages.isEmpty() || pages.get(pages.size() - 1).getItemCount() > 0)) {
            workspace.addPage();
        } else if (!shaking) {
            // Empty pages are removed from the end, keeping at least one, and the scroll is reset
            // because the page in focus may have been removed.
            while (pages.size() > 1 && pages.get(pages.size() - 1).getItemCount() == 0) {
                removeView(pages.remove(pages.size() - 1));
            }
            scrollToPage(getFocusIndex(), false);
            updateIndicator();
        }
    }

    public void tickAnimation() {
        for (DockBase page : pages) {
            page.tickAnimation();
        }
    }
}
