/*
 * Root launcher view that runs touch, drag, folder and swipe behaviour across several layers: the
 * horizontally slidable layer (search page and app page), the home pages, the dock, an overlay
 * folder layer, a drag layer and a long-press menu layer. dispatchTouchEvent is the hub. On touch
 * down it hit-tests an icon and arms a long press, on move it either swipes the slidable layer or
 * moves a dragged icon, and on release it resolves swipes, merges, folder taps and drops. Timed
 * behaviour goes through one Handler whose message ids drive the two long-press stages, hover
 * blinking before a merge, edge page turns, edit-mode frame ticks, the once-a-second widget
 * refresh and edit-mode teardown. Shared flags such as mEditMode, mDraggingItem, mFolderOpen and
 * mFolderAnimating gate most of these paths, so they are set and cleared in the order the methods
 * below use. Layout and folder changes are written to storage on background threads.
 */
package com.syrorel.alauncher.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.syrorel.alauncher.activity.PersonalizationActivity;
import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.BadgeStore;
import com.syrorel.alauncher.model.BitmapCache;
import com.syrorel.alauncher.model.FolderInfo;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.BatteryStatus;
import com.syrorel.ilauncher.BitmapScaler;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.WallpaperBackground;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;

/**
 * Implements WorkspaceCallback so pages, dock, folder and drag layers can call back into the drag,
 * folder and selection state kept here.
 */
public class WorkSpace extends FrameLayout implements WorkspaceCallback {
    private static final String TAG = WorkSpace.class.getSimpleName();

    /**
     * Quintic ease-out for the slidable layer's Scroller: f(t) = (t-1)^5 + 1, so f(0) = 0 and f(1)
     * = 1, and at t = 0.5 the layer has already covered 0.96875 of the distance, which gives a
     * fast start and a long gentle stop.
     */
    private static final Interpolator scrollInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t*t*t*t*t + 1;
        }
    };

    //////////////////////////// View ////////////////////////////////
    PageContainer mPageContainer;
    BottomBar mBottomBar;
    FolderLayer mFolderLayer;
    DragingLayer mDragLayer;
    Touch3DLayer mTouch3DLayer;

    PageIndicator mPageIndicator;
    View mAppPage;
    /**
     * Carries the wallpaper drawable whose alpha follows the slidable layer's offset;
     * updatePageBackgroundAlpha sets and removes it.
     */
    View mPageLayer;
    /**
     * Fades in as the page background fades out; its alpha is the complement worked out in
     * updateStaticLayerAlpha.
     */
    View mStaticLayer;
    SearchPage mSearchPage;
    /**
     * Its scrollX selects the visible page: an offset equal to the width shows the app page, lower
     * offsets reveal the search page, and finger drags keep it within 0 to the width.
     */
    View mSlidableLayer;


    ////////////////////////////// Flags & Data //////////////////////////////////
    boolean m3DTouchActive;
    /**
     * Set when the long-press menu opens and cleared on finger up; mMsgLongPress3D turns the hold
     * into a drag only while it is still true.
     */
    boolean mLongPressPending;
    boolean mEditMode;
    /**
     * True from startItemDrag until endDrag; while set in edit mode, moves go to the drag layer
     * and children stop receiving touches.
     */
    boolean mDraggingItem;

    /**
     * Floating copy made by createDragItem; its bounds are in workspace coordinates and every
     * hover, edge and drop decision reads them.
     */
    AppIconHost mDragItem;
    AppIconHost mSelectedItem;
    /**
     * Item returned by setVacantAt when a slot is cleared for the drag; endDrag pushes it on to
     * the following pages, and an edge page turn first restores it to the page being left.
     */
    AppIconHost mPendingDropItem;
    /**
     * Icon under the dragged item's center that it would merge with; it stays set after release
     * until a merge clears it.
     */
    AppIconHost mHoverTargetItem;
    AppIconHost mOpeningItem;
    /**
     * Rect of the opened icon in workspace coordinates; closeFolder animates the folder back to
     * its top-left corner.
     */
    Rect mFolderRect;
    /**
     * Cell index the opened icon had; closeFolder places a newly formed folder icon at this index.
     */
    int mOpeningIndex;

    boolean mFolderOpen;
    boolean mFolderAnimating;
    /**
     * True while hover blinking runs; on release, this flag together with a hover target means
     * merge into a folder instead of a plain drop.
     */
    boolean mAutoPageTurning;
    /**
     * While true, dispatchTouchEvent ignores events entirely but still reports them as consumed;
     * onResume clears it.
     */
    boolean mTouchLocked;
    /**
     * Children receive touches only while resumed; onPause clears it.
     */
    boolean mResumed;
    /**
     * Set by onLoadComplete; before that, onResume only schedules a wallpaper update.
     */
    boolean mLoadComplete;
    /**
     * Container that held the opened icon, the dock or the focused home page; closeFolder unhides
     * and replaces the icon there.
     */
    DockBase mOpenedFromBottomBarTarget;
    boolean mOpenedFromBottomBar;
    /**
     * Guards showPageBackground and hidePageBackground so the drawable is set or cleared only when
     * the state actually changes.
     */
    boolean mBackgroundShown;

    /**
     * Widgets registered by item type in registerItem and updated once a second by
     * mMsgPeriodicRefresh.
     */
    ClockItem mClockWidget;
    WeatherItem mWeatherWidget;
    BatteryItem mBatteryWidget;
    /**
     * Allows one pending mMsgCheckChangePage at a time: cleared when one is scheduled, set again
     * when it runs or a new drag starts.
     */
    boolean mPageChangeReady = true;

    /**
     * Items chosen by type in registerItem whose badges setMessageCount and setPhoneCallCount
     * change.
     */
    AppIconHost mMessageItem;
    AppIconHost mPhoneCallItem;

    /**
     * Offset of the opened icon's container within the workspace, kept so the folder rect can be
     * recomputed after the open animation.
     */
    int mFolderOffsetX = 0;
    int mFolderOffsetY = 0;

    /////////////////////////// Drag Values /////////////////////////////
    int mLastDragOffset;

    /////////////////////////// Edit Mode Hover States   ////////////////////////////
    private int mHoverDelay = 200;
    /**
     * Together with mHoverDelay of 200 ms this sets the merge delay: the folder opens after 5 ×
     * 200 = 1000 ms over the same target.
     */
    private int mHoverMaxTicks = 5;
    /**
     * Ticks counted since the current hover target was found; reset to 0 whenever the target
     * changes.
     */
    private int mHoverTicks;

    /////////////////////////// Scroll & Swipe Values ///////////////////////////
    boolean mSearchShown = false;
    /**
     * Drives snaps of the slidable layer; computeScroll reads it on each draw pass.
     */
    private Scroller mScroller;
    /**
     * Obtained on the first touch down and reused with clear() afterwards; its X velocity sets the
     * snap duration.
     */
    private VelocityTracker mVelocityTracker = null;
    /**
     * Upper bound in ms for a slidable-layer snap.
     */
    int mMaxScrollDuration = 1000;
    /**
     * Touch-down position, used for the total displacement that decides the moved flag and the
     * gesture direction.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Position of the previous event; dispatchTouchEvent updates it after every event so moves
     * work with per-event deltas.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    private int mDefaultSpacing = 10;
    /**
     * Set once the finger strays more than the icon gap from the down point; it cancels both
     * long-press stages and blocks tap-to-open on release.
     */
    private boolean mHasMoved;
    /**
     * Once true it stays true for the rest of the gesture unless edit mode, an open folder or a
     * vertical direction clears it; reset on touch down.
     */
    boolean mHorizontalSwipe;
    /**
     * Set when a snap starts; computeScroll clears it once on finish and then notifies the search
     * page.
     */
    boolean mScrollAnimating;
    /**
     * Scroll position when the snap started; the Scroller runs from 0, so its current X is added
     * to this base.
     */
    int mScrollStartX;

    /**
     * Gesture axis, decided once per gesture from the first move that has any displacement.
     */
    int DIRECTION_NONE = 0;
    int DIRECTION_VERTICAL = 1;
    int DIRECTION_HORIZONTAL = 2;
    int mScrollDirection = DIRECTION_HORIZONTAL;

    /**
     * Height added to Y when converting between page or dock coordinates and this view's touch
     * coordinates.
     */
    private int mStatusBarHeight;

    /**
     * Set by markDirty; onPause leaves edit mode on while it is set.
     */
    boolean mDirty;

    private final int mShortDuration = 400;
    private final int mMediumDuration = 500;
    private final int mLongDuration = 1000;
    private final int mFrameInterval = 25;
    private final int mSnapDuration = 1000;


    /////////////////////////// Message IDs //////////////////////////////
    private final int mMsgIdle = 1;
    /**
     * Handler message ids; each case in mHandler documents its timing.
     */
    private final int mMsgExitEditMode = 2;
    private final int mMsgStartLongPress = 3;
    private final int mMsgCheckChangePage = 4;
    private final int mMsgHoverTick = 5;
    private final int mMsgFrameTick = 6;
    private final int mMsgPeriodicRefresh = 7;
    private final int mMsgClearHover = 8;
    private final int mMsgLongPress3D = 9;

    /**
     * Counts page-container frame ticks while no folder is open.
     */
    int mFrameCount = 0;
    /**
     * Runs all timed behaviour on the main thread; the repeating cases remove their own queued
     * copy before rescheduling, so at most one of each is waiting.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                // Second stage of a long press on an app: fires 1000 ms after the menu opened, and
                // only if the finger is still down and unmoved and the menu is not animating; it
                // hides the menu and turns the hold into a drag in edit mode.
                case mMsgLongPress3D:
                    if (!mHasMoved && mSelectedItem != null && m3DTouchActive && mLongPressPending && !mTouch3DLayer.isInAnimate()) {
                        mLongPressPending = false;
                        mTouch3DLayer.setItemCellVisibility(false);
                        mTouch3DLayer.hideLayer(new Touch3DLayer.MenuListener() {
                            @Override
                            public void onShown() {

                            }

                            @Override
                            public void onHidden() {

                            }
                        });
                        // Cleared before the drag starts because touch down skips hit-testing and
                        // every move is ignored while this flag is set.
                        m3DTouchActive = false;
                        enterEditMode();
                        mDragLayer.invalidate();
                        startItemDrag();
                    }
                    break;

                // Only removes queued copies of itself.
                case mMsgClearHover:

                    mHandler.removeMessages(mMsgClearHover);
                    break;

                // Widgets update once per second but are left alone while editing, dragging or
                // while a folder animates; the message reposts itself either way until
                // stopPeriodicRefresh removes it.
                case mMsgPeriodicRefresh:
                    if (!mEditMode && !mDragLayer.isDragging() && !mDraggingItem && !mFolderAnimating) {
                        if (mClockWidget != null) {
                            mClockWidget.tick();
                        }

                        if (mWeatherWidget != null) {
                            mWeatherWidget.refresh();
                        }

                        if (mBatteryWidget != null) {
                            mBatteryWidget.refresh();
                        }
                    }

                    mHandler.removeMessages(mMsgPeriodicRefresh);
                    mHandler.sendEmptyMessageDelayed(mMsgPeriodicRefresh, 1000);
                    break;

                // Edit-mode animation step every mFrameInterval (25 ms): ticks the folder layer
                // when a folder is open, otherwise the pages and the dock.
                case mMsgFrameTick:

                    mHandler.removeMessages(mMsgFrameTick);
                    if (mFolderOpen) {
                        mFolderLayer.tickAnimation();
                    } else {
                        mPageContainer.tickAnimation();
                        mFrameCount++;
                        mBottomBar.tickAnimation();
                    }

                    // Continue sending message
                    if (mEditMode) {
                        // After exitEditMode clears the flag one more tick still runs, then the
                        // chain stops.
                        mHandler.sendEmptyMessageDelayed(mMsgFrameTick, mFrameInterval);
                    }
                    break;

                // Blinks the merge target: each tick toggles the blink and counts, and the fifth
                // tick opens the hover target as a folder instead of rescheduling.
                case mMsgHoverTick:

                    if (mHoverTargetItem != null) {
                        boolean isHighlighted = mHoverTargetItem.isBlinkOn();
                        mHoverTargetItem.setBlinkOn(!isHighlighted);
                        mHoverTicks += 1;
                        mAutoPageTurning = true;
                        mHandler.removeMessages(mMsgHoverTick);

                        // Example: ticks 1 to 4 reschedule; tick 5 fails 5 < 5 and opens the
                        // folder 1000 ms after hovering began. mAutoPageTurning ends false, so a
                        // release after that no longer merges.
                        if (mHoverTicks < mHoverMaxTicks) {
                            mHandler.sendEmptyMessageDelayed(mMsgHoverTick, mHoverDelay);
                        } else {
                            openFolder(mHoverTargetItem);
                            mHoverTargetItem.setMergeTarget(false);
                            if (mDragItem != null) {
                                mDragItem.setMerging(false);
                            }
                            mAutoPageTurning = false;
                        }
                    }
                    break;

                // Fires 1000 or 2000 ms after the dragged item reached a side edge; the page turns
                // only if the item is still past that edge when it runs.
                case mMsgCheckChangePage:

                    Log.e(TAG, "handleMessage  MSG_CHECK_CHANGE_PAGE");
                    // Check if user might want to move to another page
                    if (mDragItem != null) {
                        // A left edge at or before 0 turns back and a right edge at or beyond the
                        // width turns forward, inside the folder when one is open; the displaced
                        // pending item goes back to the page being left first.
                        if (mDragItem.getBounds().left <= 0) {

                            DockBase target = getActivePage();
                            target.setHighlighted(true);
                            if (mPendingDropItem != null) {
                                target.restoreItem(mPendingDropItem);
                                mPendingDropItem = null;
                            }

                            if (mFolderOpen) {
                                mFolderLayer.pageContainer.scrollToPrevPage();
                            } else {
                                mPageContainer.scrollToPrevPage();
                            }

                        } else if (mDragItem.getBounds().right >= getWidth()) {
                            DockBase target = getActivePage();
                            target.setHighlighted(true);

                            if (mPendingDropItem != null) {
                                target.restoreItem(mPendingDropItem);
                                mPendingDropItem = null;
                            }

                            if (mFolderOpen) {
                                mFolderLayer.pageContainer.scrollToNextPage();
                            } else {
                                mPageContainer.scrollToNextPage();
                            }
                        }
                        // A page turn ends any merge hover in progress.
                        if (mHoverTargetItem != null && mHoverTargetItem.isMergeTarget()) {
                            mHandler.removeMessages(mMsgHoverTick);
                            mAutoPageTurning = false;
                            mHoverTargetItem.setMergeTarget(false);
                            mDragItem.setMerging(false);
                        }

                        // Re-arms edge detection for the next handleDragHover.
                        mPageChangeReady = true;
                    }

                    break;

                // Fires 500 ms after touch down if the finger has not moved: folders go straight
                // into edit mode and a drag, apps open the long-press menu and arm the 1000 ms
                // mMsgLongPress3D stage.
                case mMsgStartLongPress:

                    if (!mHasMoved && mSelectedItem != null) {
                        if (mSelectedItem.isFolder()) {
                            enterEditMode();
                            mDragLayer.invalidate();
                            startItemDrag();
                        } else {
                            // 3D touch
                            open3DTouch();
                            mLongPressPending = true;
                            mHandler.removeMessages(mMsgLongPress3D);
                            mHandler.sendEmptyMessageDelayed(mMsgLongPress3D, 1000);
                        }
                    }
                    break;

                // Posted by exitEditMode; it settles an unfinished drag, stops shaking, persists
                // positions and calls recycleAll on the cached blurred backgrounds, so the next
                // folder or menu rebuilds them.
                case mMsgExitEditMode:
                    // Clear previous hover status
                    if (mDraggingItem) {
                        // Important: must hide drop rect
                        showVacantDropRect();
                        mHandler.removeMessages(mMsgHoverTick);
                        if (mHoverTargetItem != null) {
                            mHoverTargetItem.setMergeTarget(false);
                        }
                        if (mDragItem != null) {
                            mDragItem.setMerging(false);
                        }
                    }

                    mPageContainer.setShakingMode(false);
                    mBottomBar.setShakingMode(false);
                    mFolderLayer.setShakingMode(false);
                    saveItemPositions();
                    BitmapCache.getInstance().recycleAll();
                    break;

                case mMsgIdle:
                default:
                    break;
            }
        }
    };

    public WorkSpace(Context context) {
        super(context);
    }

    public WorkSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkSpace(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reserves a slot for the dragged item and shows its outline on the drag layer. The dragged
     * item's vertical center picks the dock when it is at or below the dock's top and no folder is
     * open; if the dock has no insertable slot (-1) or the center is higher, the active page is
     * used. The rect is shifted down by the status bar height into workspace coordinates and
     * animated only once the finger has moved.
     */
    private void showVacantDropRect() {
        Rect vacantRect = null;
        AppIconHost pendingItem = null;
        if (mDragItem != null) {
            int centerY = mDragItem.getBounds().top + mDragItem.getBounds().height() / 2;

            int insertIndex;
            if (!mFolderOpen && centerY >= mBottomBar.getTop()) {
                insertIndex = mBottomBar.getInsertablePosition();
                if (insertIndex != -1) {
                    mBottomBar.setVacantAt(insertIndex);
                    vacantRect = mBottomBar.getVacantRect();
                    mBottomBar.layoutCells(true);
                }
            } else { // 在 pagecontainer中
                insertIndex = -1;
            }
            if (insertIndex == -1) {
                DockBase target = getActivePage();
                insertIndex = target.getInsertablePosition();
                pendingItem = target.setVacantAt(insertIndex);

                if (mFolderOpen) {
                    vacantRect = mFolderLayer.getVacantRect();
                } else {
                    vacantRect = mPageContainer.getVacantRect();
                }
                target.layoutCells(true);
            }

            // offset Y by the status bar height
            vacantRect.top += mStatusBarHeight;
            vacantRect.bottom += mStatusBarHeight;

            if (mHasMoved) {
                mDragLayer.showDropRect(vacantRect, true);
            } else {
                mDragLayer.showDropRect(vacantRect, false);
            }

            // Keeps the first displaced item; a later call must not overwrite it before endDrag
            // pushes it on.
            if (mPendingDropItem == null) {
                mPendingDropItem = pendingItem;
            }
        }
    }

    /**
     * Used when a drag is released while the folder animates: if the folder was open the slot is
     * reserved on the main focused page, otherwise on the folder's focused page, where slot 0 is
     * turned into 1. Unlike showVacantDropRect it always replaces mPendingDropItem.
     */
    private void showCrossLayerDropRect() {
        AppIconHost dropItem = null;
        Rect btRect = null;

        if (mFolderOpen) {
            int btIndex = mPageContainer.getFocusPage().getInsertablePosition();
            dropItem = mPageContainer.getFocusPage().setVacantAt(btIndex);
            btRect = mPageContainer.getVacantRect();
            mPageContainer.getFocusPage().layoutCells(false);
        } else {
            int btIndex = mFolderLayer.getFocusPage().getInsertablePosition();
            if (btIndex == 0) {
                btIndex = 1;
            }
            dropItem = mFolderLayer.getFocusPage().setVacantAt(btIndex);
            btRect = mFolderLayer.getVacantRect();
            mFolderLayer.getFocusPage().layoutCells(false);
        }
        if (mHasMoved) {
            mDragLayer.showDropRect(btRect, true);
        } else {
            mDragLayer.showDropRect(btRect, false);
        }
        mPendingDropItem = dropItem;
    }

    /**
     * Called when the dragged item pauses, with a per-event delta of at most 1 px. If its center
     * is in the dock, or the item lies fully inside the horizontal bounds, it starts or keeps a
     * merge hover or moves the vacant slot; otherwise the item touches a side edge and an edge
     * page turn is scheduled. Decisions use the item's center, e.g. bounds left 100 and width 120
     * give x 160.
     */
    private void handleDragHover() {
        if (!mFolderAnimating) {
            // Find if user is pointing to a cell
            int touchX = mDragItem.getBounds().left;
            int dragItemCenterX = touchX + mDragItem.getBounds().width() / 2;
            int touchY = mDragItem.getBounds().top;
            int dragItemCenterY = touchY + mDragItem.getBounds().height() / 2;

            // A center in the dock wins over touching an edge, so a dock item dragged to the side
            // still reorders instead of turning pages.
            if (dragItemCenterY >= mBottomBar.getTop() || (mDragItem.getBounds().left > 0 && mDragItem.getBounds().right < getWidth())) {
                // Merging is offered only on the home pages and dock and only for a dragged item
                // that is not a folder.
                if (!mFolderOpen && !mDragItem.isFolder()) {

                    AppIconHost prevHoverItem = mHoverTargetItem;

                    if (dragItemCenterY < mBottomBar.getTop()) {

                        // The drag item is in workspace coordinates: the pages lie below the
                        // status bar and the dock at its own left and top, as on a touch down.
                        mHoverTargetItem = mPageContainer.hoverTargetAt(dragItemCenterX, dragItemCenterY, 0, mStatusBarHeight);
                    } else {

                        mHoverTargetItem = mBottomBar.hoverTargetAt(dragItemCenterX, dragItemCenterY, mBottomBar.getLeft(), mBottomBar.getTop() + mStatusBarHeight);
                    }

                    // Clear previous hover status
                    if (prevHoverItem != null) {
                        // Same target as before: return so the running blink timer and its tick
                        // count keep going.
                        if (mHoverTargetItem != null && mHoverTargetItem == prevHoverItem) {
                            return;
                        } else {
                            prevHoverItem.setMergeTarget(false);
                            mDragItem.setMerging(false);
                        }
                    }

                    if (mHoverTargetItem != null) {

                        // Show folder status
                        if (mHoverTargetItem != null) {
                            mHoverTargetItem.setMergeTarget(true);
                        }
                        if (mDragItem != null) {
                            mDragItem.setMerging(true);
                        }

                        // New target: restart counting from 0 so the folder opens 1000 ms after
                        // this target was first reached.
                        mHoverTicks = 0;

                        mHandler.removeMessages(mMsgHoverTick);
                        mHandler.sendEmptyMessageDelayed(mMsgHoverTick, mHoverDelay);

                        return;
                    }
                }

                mHandler.removeMessages(mMsgHoverTick);

                // 悬停结束！
                if (mHoverTargetItem != null) {
                    mHoverTargetItem.setMergeTarget(false);
                }
                if (mDragItem != null) {
                    mDragItem.setMerging(false);
                }
                mAutoPageTurning = false;

                // No merge target, so the vacant slot follows the center. newPos of -1 means no
                // cell under it; a full page or an unchanged index leaves the layout as it is.
                DockBase target = getActivePage();
                int originalPos = target.getVacantPos();

                int newPos;
                if (mFolderOpen) {
                    newPos = mFolderLayer.indexAt(dragItemCenterX, dragItemCenterY, 0, 0);
                } else {
                    if (dragItemCenterY < mBottomBar.getTop()) {
                        newPos = mPageContainer.indexAt(dragItemCenterX, dragItemCenterY, 0, mStatusBarHeight);
                        mBottomBar.setHighlighted(true);
                    } else {
                        newPos = mBottomBar.indexAt(dragItemCenterX, dragItemCenterY, mBottomBar.getLeft(), mBottomBar.getTop() + mStatusBarHeight);
                        target.setHighlighted(true);
                    }
                }

                // setVacantAt returns the displaced item; only the first one is kept as pending.
                if (originalPos != newPos && newPos != -1 && !target.isFull()) {

                    // Do layout cells; show change of occupation
                    AppIconHost dropSave = null;
                    if (dragItemCenterY < mBottomBar.getTop()) {
                        dropSave = target.setVacantAt(newPos);
                    } else {
                        dropSave = mBottomBar.setVacantAt(newPos);
                    }
                    target.layoutCells(true);
                    target.invalidate();
                    mBottomBar.layoutCells(true);
                    mBottomBar.invalidate();
                    if (mPendingDropItem == null) {
                        mPendingDropItem = dropSave;
                    }
                } else {
                    // Within an open folder, when the slot does not move and isInsideFolder holds
                    // for the center, the folder closes.
                    if (mFolderOpen) {
                        if (mFolderLayer.isInsideFolder(dragItemCenterX, dragItemCenterY)) {
                            closeFolder();
                        }
                    }
                }
            } else {
                // Edge touched: schedule at most one page check; it waits 2000 ms when isAtEdge
                // reports true, otherwise 1000 ms.
                if (mPageChangeReady) {
                    if (mPageContainer.isAtEdge()) {
                        mHandler.sendEmptyMessageDelayed(mMsgCheckChangePage, 2000);
                    } else {
                        mHandler.sendEmptyMessageDelayed(mMsgCheckChangePage, 1000);
                    }
                    Log.e(TAG, "ACTION_MOVE  MSG_CHECK_CHANGE_PAGE");
                    mPageChangeReady = false;
                }

                // 悬停结束！
                mHandler.removeMessages(mMsgHoverTick);
                if (mHoverTargetItem != null) {
                    mHoverTargetItem.setMergeTarget(false);
                }
                if (mDragItem != null) {
                    mDragItem.setMerging(false);
                }
                mAutoPageTurning = false;
            }
        }
    }

    /**
     * Gives the folder layer the blurred backdrop of the current home page; nothing is set when no
     * bitmap comes back.
     */
    private void setFolderLayerBackground() {
        Bitmap blurBg = getBlurBgBitmap();
        if (blurBg != null) {
            Logger.d(TAG, "setFolderLayerBackground  bitmapw=" + blurBg.getWidth() + ", bitmaph=" + blurBg.getHeight());
            mFolderLayer.setBackgroundImage(blurBg);
        }
    }

    /**
     * Sets the wallpaper drawable on the page layer once per hide and show cycle.
     */
    private void showPageBackground() {
        if (!mBackgroundShown) {
            BitmapDrawable bd = WallpaperBackground.getInstance().getWallpaperDrawable(getContext());
            mPageLayer.setBackgroundDrawable(bd);
            mBackgroundShown = true;
        }
    }

    /**
     * setBackground exists only from Jelly Bean on, so older versions use setBackgroundDrawable.
     */
    private void hidePageBackground() {
        if (mBackgroundShown) {
            // 隐藏背景
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mPageLayer.setBackgroundDrawable(null);
            } else {
                mPageLayer.setBackground(null);
            }
            mBackgroundShown = false;
        }
    }

    /**
     * Fades the page wallpaper in as the layer slides toward the search page. With width W the
     * first W/3 of offset from 0 keeps full opacity; e.g. W = 1080: scrollX 1080 gives alpha 0 and
     * the drawable is removed, scrollX 720 gives 1 - 360/720 = 0.5 (drawable alpha 127), and
     * scrollX 360 or less gives 1.
     */
    private void updatePageBackgroundAlpha() {
        int slidableAreaWidth = getWidth() / 3;
        int pageAreaAlpha = mSlidableLayer.getScrollX() - slidableAreaWidth;
        if (pageAreaAlpha < 0) {
            pageAreaAlpha = 0;
        }
        float alpha = 1.0f - (float) pageAreaAlpha / (float) (getWidth() - slidableAreaWidth);
        if (alpha > 0) {
            showPageBackground();
        } else {
            hidePageBackground();
        }
        int drawableAlpha = (int) (255 * alpha);
        Drawable bd = mPageLayer.getBackground();
        if (bd != null) {
            bd.setAlpha(drawableAlpha);
        }
    }

    /**
     * Complement of updatePageBackgroundAlpha: with W = 1080, scrollX 1080 gives 1, 720 gives 0.5,
     * and 360 or less gives 0.
     */
    private void updateStaticLayerAlpha() {
        int slidableAreaWidth = getWidth() / 3;
        int pageAreaAlpha = mSlidableLayer.getScrollX() - slidableAreaWidth;
        if (pageAreaAlpha < 0) {
            pageAreaAlpha = 0;
        }
        float alpha = (float) pageAreaAlpha / (float) (getWidth() - slidableAreaWidth);
        mStaticLayer.setAlpha(alpha);
    }

    /**
     * The app page rests at scrollX equal to the width (set in initSlidableLayer), so any smaller
     * offset, even mid-swipe, counts as the search page.
     */
    private boolean isInSearchPage() {
        return (mSlidableLayer.getScrollX() < getWidth());
    }

    /**
     * Hides the keyboard whenever the slidable layer is dragged, if an input method is active.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Settles the layer after a swipe. A last per-event delta of 0 or more (finger going right)
     * snaps to 0, the search page; a negative one snaps to the width, the app page. Duration is
     * distance over fling speed: 540 px at 2700 px/s takes 200 ms, capped at 1000 ms. A zero speed
     * yields infinity, which the int cast makes Integer.MAX_VALUE and the cap turns into 1000;
     * zero distance with zero speed gives NaN, cast to 0.
     */
    private void snapSlidableLayer() {
        int scrollDestX = 0;
        if (mLastDragOffset >= 0) {
            scrollDestX = 0;
        } else {
            scrollDestX = getWidth();
        }

        mScrollStartX = mSlidableLayer.getScrollX();

        // Calculate the scroll duration from the fling velocity
        int duration = mMaxScrollDuration;
        int horizontalDiff = scrollDestX - mScrollStartX;
        if (mVelocityTracker != null) {
            float initialVelocity;
            initialVelocity = mVelocityTracker.getXVelocity();
            initialVelocity = Math.abs(initialVelocity);

            duration = (int) (Math.abs(horizontalDiff) * 1000.0f / initialVelocity);

            if (duration > mMaxScrollDuration) {
                duration = mMaxScrollDuration;
            }
        }
        // The Scroller runs from 0 by the distance; computeScroll adds mScrollStartX to get the
        // real position.
        mScroller.startScroll(0, 0, horizontalDiff, 0, duration);
        mScrollAnimating = true;
        invalidate();
    }

    /**
     * Snaps to the app page at the fixed maximum duration, without using fling speed.
     */
    private void scrollToAppPage() {
        int scrollDestX = getWidth();

        mScrollStartX = mSlidableLayer.getScrollX();

        int duration = mMaxScrollDuration;
        int horizontalDiff = scrollDestX - mScrollStartX;
        mScroller.startScroll(0, 0, horizontalDiff, 0, duration);
        mScrollAnimating = true;
        invalidate();
    }

    /**
     * Refreshes the clock widget's time according to the smart boost setting: 0 does nothing, 5
     * always refreshes, and 1 to 4 refresh only above 60, 70, 80 or 90 percent battery. Example:
     * setting 3 with level 80 does nothing, because 80 is not above 80. Any other value keeps the
     * threshold at 0, so any level above 0 refreshes.
     */
    private void applySmartBoost() {
        if (mClockWidget != null) {
            int smartBoost = PrefsHelper.getInt(getContext(), LauncherConfig.smartBoost, 0);
            if (smartBoost != 0) {
                if (smartBoost == 5) {
                    mClockWidget.refreshTime();
                } else {
                    int boostThreshold = 0;
                    int batteryLevel = BatteryStatus.getInstance().level;
                    switch (smartBoost) {
                        case 1:
                            boostThreshold = 60;
                            break;
                        case 2:
                            boostThreshold = 70;
                            break;
                        case 3:
                            boostThreshold = 80;
                            break;
                        case 4:
                            boostThreshold = 90;
                            break;
                    }
                    if (batteryLevel > boostThreshold) {
                        mClockWidget.refreshTime();
                    }
                }
            }
        }
    }

    /**
     * From Jelly Bean MR1 on, compares usable and real display heights: equal heights, or a
     * difference equal to ScreenDimens.getPageIndex(), mean no navigation bar, any other
     * difference means one. Earlier versions report a bar only when the device has neither a
     * permanent menu key nor a back key.
     */
    private boolean hasNavigationBar() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            int realH = ScreenDimens.getScreenHeight();
            int decorViewH = ((Activity) getContext()).getWindow().getDecorView().getHeight();
            Logger.d(TAG, "checkHasNavigationgBar  size.y=" + size.y + ", realSize.y=" + realSize.y + ", decorviewH=" + decorViewH + ", screenH=" + realH);
            if (realSize.y == size.y) {
                result = false;
            } else {
                if (realSize.y == size.y + ScreenDimens.getPageIndex()) {
                    result = false;
                }
            }
        } else {
            boolean hasMenuKey = ViewConfiguration.get(getContext()).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasMenuKey && !hasBackKey) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Captures the decor view's drawing cache and crops off the rows above the visible frame's
     * top, so a 2340-high display with a 60 px status bar gives a 2280-row bitmap.
     */
    private Bitmap takeScreenshot(Activity context) {
        //获取Activity界面显示内容的截屏
        View view = context.getWindow().getDecorView();
        view.buildDrawingCache();
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;//状态条高度
        //获取屏幕的高
        Display display = context.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        //去除标题栏
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache(), 0, statusBarHeight, screenWidth, screenHeight - statusBarHeight);
        view.destroyDrawingCache();
        return bitmap;
    }

    /**
     * Returns the page at the index, appending empty grid pages as needed: with 2 pages and index
     * 4, pages 2, 3 and 4 are created and page 4 is returned.
     */
    private DockBase getOrCreatePage(int pageIndex) {
        DockBase target = null;
        int pageCount = mPageContainer.getTotalPages();
        if (pageIndex < pageCount) {
            target = mPageContainer.getPage(pageIndex);
        } else {
            // Create new page if necessary
            for (int p = pageCount; p <= pageIndex; p++) {
                DockBase page = new DockBase(getContext());
                page.setGridSize(ScreenDimens.getPageRows(), ScreenDimens.getPageColumns());
                page.setPageIndex(p);
                page.setWorkspace(this);
                mPageContainer.addPage(page);
            }
            target = mPageContainer.getPage(pageIndex);
        }
        return target;
    }

    /**
     * Decides whether the current gesture drives the slidable layer. Never in edit mode, with a
     * folder open, or once the direction was judged vertical. A left move past the icon gap starts
     * a swipe only while the search page shows; a right move past it starts one only when the page
     * container is scrolled to its start. Once set, the flag is not re-evaluated for the gesture
     * apart from those three cases.
     */
    private void updateHorizontalSwipe(int horizontalDiff) {
        if (!mEditMode && !mFolderOpen) {
            if (mScrollDirection == DIRECTION_VERTICAL) {
                // Definitely user wants to scroll vertically
                mHorizontalSwipe = false;
            } else {
                if (!mHorizontalSwipe) {
                    if (horizontalDiff < 0 && mSlidableLayer.getScrollX() < getWidth() && Math.abs(horizontalDiff) > ScreenDimens.getIconGap()) {
                        mHorizontalSwipe = true;
                    } else if (horizontalDiff > 0 && mSlidableLayer.getScrollX() >= 0 && mPageContainer.getScrollX() <= 0 && Math.abs(horizontalDiff) > ScreenDimens.getIconGap()) {
                        mHorizontalSwipe = true;
                    } else {
                        mHorizontalSwipe = false;
                    }
                }
            }
        } else {
            mHorizontalSwipe = false;
        }
    }

    /**
     * Follows the finger: subtracting the delta moves the content with it, and the result stays
     * within 0 to the width; e.g. scrollX 1080 with a 30 px right move gives 1050.
     */
    private void scrollSlidableLayer(int horizontalDiff) {
        // Scroll screen along with finger
        int dest = mSlidableLayer.getScrollX() - horizontalDiff;
        if (dest > getWidth()) {
            dest = getWidth();
        }
        if (dest < 0) {
            dest = 0;
        }
        mSlidableLayer.scrollTo(dest, mSlidableLayer.getScrollY());
        mLastDragOffset = horizontalDiff;
        hideSoftInput();
        updateStaticLayerAlpha();
        updatePageBackgroundAlpha();
    }

    /**
     * Writes the folder on a new thread so the UI thread does not wait on storage.
     */
    private void saveFolderAsync(final FolderInfo info) {
        new Thread() {
            @Override
            public void run() {
                FolderInfo.saveFolder(getContext(), info);
            }
        }.start();
    }

    /**
     * Cascades overflow: each following page takes the item via dropItem and returns whatever it
     * pushes out, until a page returns null. Works on the folder's pages when a folder is open.
     * The loop ends after the last page whatever dropItem returned there.
     */
    private void pushToFollowingPages(AppIconHost sinkMateItem) {
        PageContainer container = mPageContainer;
        if (mFolderOpen) {
            container = mFolderLayer.pageContainer;
        }
        int index = container.getFocusIndex() + 1;
        while (index < container.getTotalPages()) {
            DockBase p = container.getPage(index);
            if (p != null) {
                sinkMateItem = p.dropItem(sinkMateItem);
            }
            if (sinkMateItem == null) {
                break;
            }
            index++;
        }
    }

    /**
     * Focused page of the layer the user works in: the folder when one is open, else the home
     * pages.
     */
    private DockBase getActivePage() {
        return mFolderOpen ? mFolderLayer.getFocusPage() : mPageContainer.getFocusPage();
    }

    /**
     * Builds or reuses one backdrop per home page index. A screenshot without the status bar is
     * drawn over a copy of the wallpaper (or a gray 80,80,80 canvas sized by the wallpaper scale
     * factor), between the scaled status bar height and the scaled drag offset from the bottom,
     * then passed through BitmapScaler. Corners get the same 50 px radius as dispatchDraw, scaled
     * to the bitmap: a 270-wide result on a 1080-wide view uses 270 * 50 / 1080 = 12.
     */
    private Bitmap getBlurBgBitmap() {
        int pageIndex = mPageContainer.getFocusIndex();
        Bitmap blurBg = BitmapCache.getInstance().getBitmap(pageIndex);
        Logger.d(TAG, "getBlurBgBitmap  pageIndex=" + pageIndex + ", blurBg=" + blurBg);
        if (blurBg == null) {
            Bitmap bitmap = takeScreenshot((Activity) getContext());

            Bitmap backgroundCopy = WallpaperBackground.getInstance().getWallpaper();
            if (backgroundCopy == null) {
                float factor = WallpaperBackground.getInstance().getScaleFactor();
                backgroundCopy = Bitmap.createBitmap((int) (bitmap.getWidth() * factor), (int) (bitmap.getHeight() * factor), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(backgroundCopy);
                tempCanvas.drawARGB(255, 80, 80, 80);
            }

            Bitmap backgroundWithBar = Bitmap.createBitmap(backgroundCopy);
            Canvas canvas = new Canvas(backgroundWithBar);
            int statusBarHeight = (int) (mStatusBarHeight * WallpaperBackground.getInstance().getScaleFactor());
            int bottomBarHeight = (int) (ScreenDimens.getDragOffset() * WallpaperBackground.getInstance().getScaleFactor());
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, statusBarHeight, backgroundWithBar.getWidth(), backgroundWithBar.getHeight() - bottomBarHeight), null);
            blurBg = BitmapScaler.scale(backgroundWithBar, getContext(), 1);
            if (blurBg != null) {
                if (WallpaperBackground.getInstance().isEnabled()) {
                    blurBg = WallpaperBackground.roundCorners(blurBg, blurBg.getWidth() * 50 / getWidth());
                }

                BitmapCache.getInstance().putBitmap(pageIndex, blurBg);
            }
        }
        return blurBg;
    }

    /**
     * Shows the dock backdrop for the default style and hides it for the transparent style; any
     * other value leaves its visibility as it was.
     */
    private void updateBottomBarBackground() {
        View view = findViewById(R.id.bottombar_bg);
        int which = PrefsHelper.getInt(getContext(), LauncherConfig.dockBgStyle, PersonalizationActivity.DOCK_BG_IPHONE_X);
        if (which == PersonalizationActivity.DOCK_BG_IPHONE_X) {
            view.setVisibility(VISIBLE);
        } else if (which == PersonalizationActivity.DOCK_BG_TRANSPARENT) {
            view.setVisibility(INVISIBLE);
        }
    }

    /**
     * Sizes the search page and app page to the display width each, then scrolls the slidable
     * layer by one width so the app page shows first.
     */
    private void initSlidableLayer() {
        mScroller = new Scroller(getContext(), scrollInterpolator);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSearchPage.getLayoutParams();
        params.width = width;
        mSearchPage.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) mAppPage.getLayoutParams();
        params.width = width;

        mAppPage.setLayoutParams(params);

        mSlidableLayer.scrollTo(width, mSlidableLayer.getScrollY());
    }

    /**
     * Saves every app's icon on a new thread; any exception ends the loop with no report.
     */
    private void saveItemIcons() {
        Log.e(TAG, "saveItemIcons");
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<AppInfo> allApps = AppManager.getInstance().getAllApps();
                    for (int i = 0; i < allApps.size(); i++) {
                        AppInfo appInfo = allApps.get(i);
                        if (appInfo != null) {
                            appInfo.saveIcon(LaucherApplication.getInstance());
                        }
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * Persists only what changed since the last save, on a new thread. An item is written when its
     * page, position or folder id differs from the saved copy; folder children are also written
     * whenever any of those is -1. A folder is written when its page or position changed or any
     * child was written, and the saved copies are then updated so the next call skips them.
     */
    private void saveItemPositions() {
        Log.e(TAG, "saveItemPositions");
        new Thread() {
            @Override
            public void run() {
                ArrayList<AppIconHost> items = new ArrayList<>();
                items.addAll(mPageContainer.getItemList());
                items.addAll(mBottomBar.getItemList());
                for (AppIconHost item : items) {
                    if (item.isFolder()) {
                        FolderInfo info = item.getFolderInfo();
                        boolean itemsChanged = false;
                        for (int i = 0; i < info.items.size(); i++) {
                            AppInfo itemInfo = info.items.get(i);
                            if ((itemInfo.page != itemInfo.savedPage)
                                    || (itemInfo.position != itemInfo.savedPosition)
                                    || (itemInfo.folderId != itemInfo.savedFolderId)
                                    || (itemInfo.page == -1)
                                    || (itemInfo.position == -1)
                                    || (itemInfo.folderId == -1)) {
                                AppInfo.saveItem(getContext(), itemInfo);
                                itemInfo.savedPage = itemInfo.page;
                                itemInfo.savedPosition = itemInfo.position;
                                itemInfo.savedFolderId = itemInfo.folderId;
                                itemsChanged = true;
                            }
                        }
                        if ((info.page != info.savedPage) || (info.position != info.savedPosition) || (itemsChanged)) {
                            FolderInfo.saveFolder(getContext(), info);
                            info.savedPage = info.page;
                            info.savedPosition = info.position;
                        }
                    } else {
                        AppInfo appInfo = item.getAppInfo();
                        if ((appInfo.page != appInfo.savedPage) || (appInfo.position != appInfo.savedPosition) || (appInfo.folderId != appInfo.savedFolderId)) {
                            AppInfo.saveItem(getContext(), appInfo);
                            appInfo.savedPage = appInfo.page;
                            appInfo.savedPosition = appInfo.position;
                            appInfo.savedFolderId = appInfo.folderId;
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * 50 ms haptic pulse when the long-press menu opens.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    /**
     * Same blurred backdrop as the folder layer, for the long-press menu.
     */
    private void setTouch3DLayerBackground() {
        Bitmap blurBg = getBlurBgBitmap();
        if (blurBg != null) {
            mTouch3DLayer.setBackgroundImage(blurBg);
        }
    }

    /**
     * Animates the folder back to the opened icon, then reconciles the icon with the folder
     * contents; ignored while any folder animation runs. An emptied folder is removed; a kept
     * folder gets a refreshed title and image and is saved 200 ms later. An app opened as a folder
     * by hovering stays an app when it is the only item left; otherwise a new folder icon takes
     * its index and replaces it.
     */
    @Override
    public void closeFolder() {
        if (!mFolderLayer.isAnimating() && !mFolderAnimating) {
            mPageContainer.setVisibility(VISIBLE);
            mBottomBar.setVisibility(VISIBLE);
            mFolderAnimating = true;
            final int index = mOpeningIndex;
            int itemX = mFolderRect.left;
            int itemY = mFolderRect.top;
            Logger.d(TAG, "closeFolder  itemX=" + itemX + ", itemY=" + itemY);
            mFolderLayer.animateClose(true, itemX, itemY, new FolderLayer.FolderAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    mFolderLayer.setVisibility(INVISIBLE);
                    mOpenedFromBottomBarTarget.setItemHidden(mOpeningItem, false);
                    mFolderOpen = false;
                    mFolderAnimating = false;

                    if (mOpeningItem.isFolder()) {
                        if (mFolderLayer.getItemCount() == 0) {
                            mOpenedFromBottomBarTarget.removeItem(mOpeningItem);
                            mOpenedFromBottomBarTarget.layoutCells(true);
                        } else {
                            final FolderInfo info1 = mFolderLayer.getFolderInfo();

                            // Update UI
                            mOpeningItem.setTitle(info1.title);
                            mOpeningItem.setIcon(info1.icon);
                            for (int i = 0; i < info1.items.size(); i++) {
                            }
                            mOpeningItem.refreshIcon();

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    saveFolderAsync(info1);
                                }
                            }, 200);
                        }
                    } else {
                        if (mFolderLayer.getItemCount() == 0) {
                            mOpenedFromBottomBarTarget.removeItem(mOpeningItem);
                            mOpenedFromBottomBarTarget.layoutCells(true);
                        } else {
                            final FolderInfo info2 = mFolderLayer.getFolderInfo();
                            AppInfo item = info2.items.get(0);
                            // Only the opening app remains: it leaves the folder by clearing
                            // folderId and keeps its cell.
                            if ((mFolderLayer.getItemCount() <= 1) && (item == mOpeningItem.getAppInfo())) {
                                mOpeningItem.appInfo.folderId = -1L;
                                mOpenedFromBottomBarTarget.layoutCells(false);
                            } else {
                                for (int i = 0; i < info2.items.size(); i++) {
                                }

                                // Update in db
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveFolderAsync(info2);
                                    }
                                }, 200);

                                // The new folder icon goes to the index saved in openFolder before
                                // the app icon is removed, and the folder is stored 200 ms later.
                                AppIconHost folderItem = new AppIconHost(getContext(), info2);
                                mOpenedFromBottomBarTarget.placeItem(folderItem, index);
                                mOpenedFromBottomBarTarget.removeItem(mOpeningItem);
                                mOpenedFromBottomBarTarget.layoutCells(false);
                            }
                        }
                    }


                    DockBase activePage = getActivePage();

                    // Pages stay highlighted in edit mode and are redrawn only outside it.
                    if (!mEditMode) {
                        activePage.setHighlighted(false);
                        mBottomBar.setHighlighted(false);
                    } else {
                        // In edit mode
                        activePage.setHighlighted(true);
                        mBottomBar.setHighlighted(true);
                    }

                    mOpeningItem = null;

                    if (!mEditMode) {
                        activePage.postInvalidate();
                        mBottomBar.postInvalidate();
                    }
                }
            });
        }
    }

    /**
     * Chooses the gesture axis from total displacement; ties go horizontal, e.g. (5, -5) is
     * horizontal and (3, 8) is vertical. Zero displacement leaves the direction NONE, so the
     * caller tries again on the next move.
     */
    void updateScrollDirection(int horizontalDiff, int verticalDiff) {
        if (horizontalDiff == 0 && verticalDiff == 0) {
            // Just started
            mScrollDirection = DIRECTION_NONE;
        } else {
            if (Math.abs(horizontalDiff) >= Math.abs(verticalDiff)) {
                mScrollDirection = DIRECTION_HORIZONTAL;
            } else {
                mScrollDirection = DIRECTION_VERTICAL;
            }
        }
    }

    /**
     * Sets a package's badge. A folder shows the sum of its children's stored counts with the new
     * count replacing the matching child's, e.g. children with 2 and 3, updating the second to 5,
     * gives 7; an open folder's matching icon is updated too. The scan returns after the first
     * folder or icon that matches, and plain icons match only when their type is neither TYPE_APP
     * nor TYPE_FOLDER.
     */
    @Override
    public void updateBadgeCount(int count, String packageName) {
        ArrayList<AppIconHost> items = new ArrayList<AppIconHost>();
        items.addAll(mPageContainer.getItemList());
        items.addAll(mBottomBar.getItemList());
        for (int i = 0; i < items.size(); i++) {
            boolean found = false;
            AppIconHost item = items.get(i);
            if (item.isFolder()) {
                int badgeCount = 0;
                for (AppInfo child : item.folderInfo.items) {
                    int cc = BadgeStore.getInstance().getBadgeCount(child.packageName);
                    if (child.packageName.equals(packageName)) {
                        found = true;
                        cc = count;

                        if (mFolderOpen) {
                            ArrayList<AppIconHost> children = mFolderLayer.pageContainer.getItemList();
                            for (int j = 0; j < children.size(); j++) {
                                AppIconHost child2 = children.get(j);
                                if ((child2.appInfo.itemType != AppInfo.TYPE_APP) && (child2.appInfo.itemType != AppInfo.TYPE_FOLDER)) {
                                    if (child2.appInfo.packageName.equals(packageName)) {
                                        child2.setBadgeCount(count);
                                        child2.refreshBadge();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    badgeCount += cc;
                }

                if (found) {
                    item.setBadgeCount(badgeCount);
                    item.refreshBadge();
                    return;
                }
            } else {
                if ((item.appInfo.itemType != AppInfo.TYPE_APP) && (item.appInfo.itemType != AppInfo.TYPE_FOLDER)) {
                    if (item.appInfo.packageName.equals(packageName)) {
                        item.setBadgeCount(count);
                        item.refreshBadge();
                        return;
                    }
                }
            }
        }
    }

    /**
     * page -2 marks the dock and 0 or more a home page; for any other value no item is created and
     * registerItem receives null.
     */
    public void addItem(AppInfo info) {
        if ((info == null))
            return;
        AppIconHost item = null;
        if (info.page == -2) {
            item = mBottomBar.addItem(info);
        } else if (info.page >= 0) {
            DockBase target = getOrCreatePage(info.page);
            item = target.addItem(info);
        }
        registerItem(info, item);
    }

    /**
     * Remembers special items by type; the casts need addItem to have returned the matching view
     * class, and a null item clears the field.
     */
    private void registerItem(AppInfo info, AppIconHost item) {
        if (info.itemType == AppInfo.TYPE_APP) {
            mMessageItem = item;
        } else if (info.itemType == AppInfo.TYPE_FOLDER) {
            mPhoneCallItem = item;
        } else if (info.itemType == AppInfo.TYPE_BOOST) {
            mClockWidget = (ClockItem) item;
        } else if (info.itemType == AppInfo.TYPE_WALLPAPER) {
            mWeatherWidget = (WeatherItem) item;
        } else if (info.itemType == AppInfo.TYPE_EFFECT) {
            mBatteryWidget = (BatteryItem) item;
        }
    }

    /**
     * Same routing as addItem, for folders: -2 to the dock, 0 or more to a home page, other values
     * are dropped.
     */
    public void addFolder(FolderInfo info) {
        if ((info == null)) {
            return;
        }

        if (info.page == -2) {
            mBottomBar.addFolder(info);
        } else if (info.page >= 0) {
            DockBase targetPage = getOrCreatePage(info.page);
            targetPage.addFolder(info);
        }
    }

    /**
     * Drops sinkTarget, if given, into the folder page, the dock (center below its top and fewer
     * than getDockColumns items) or the focused home page, then ends the drag state and pushes the
     * pending displaced item onward. endDrag(null) only finishes the state, as after a merge.
     */
    @Override
    public void endDrag(AppIconHost sinkTarget) {
        DockBase target = getActivePage();
        if (sinkTarget != null && target != null) {
            if (mFolderOpen) {
                target = mFolderLayer.getFocusPage();
                target.insertItem(sinkTarget);
                target.invalidate();
            } else {
                target = mPageContainer.getFocusPage();

                int centerY = sinkTarget.getBounds().top + sinkTarget.getBounds().height() / 2;
                int maxDockItems = ScreenDimens.getDockColumns();
                if (centerY > mBottomBar.getTop() && mBottomBar.getItemCount() < maxDockItems) {
                    mBottomBar.insertItem(sinkTarget);
                } else {
                    target.insertItem(sinkTarget);
                    target.invalidate();
                }
            }
        }

        mBottomBar.setHighlighted(true);
        if (target != null) {
            target.setHighlighted(true);
        }
        mDragLayer.setVisibility(GONE);
        mDragItem = null;
        mDraggingItem = false;
        if (mPendingDropItem != null) {
            pushToFollowingPages(mPendingDropItem);
            mPendingDropItem = null;
        }
    }

    /**
     * Removes the package from the open folder, the dock and the home pages.
     */
    public void onPackageRemoved(String packageName) {
        if (mFolderOpen) {
            mFolderLayer.pageContainer.onPackageRemoved(packageName);
        }
        mBottomBar.onPackageRemoved(packageName);
        mPageContainer.onPackageRemoved(packageName);
    }

    /**
     * Adds to the last page, or to a new page after it when addItem returns null because the last
     * page is full.
     */
    public void appendItem(AppInfo info) {
        int pageCount = mPageContainer.getTotalPages();
        DockBase targetPage = null;
        if (pageCount == 0) {
            targetPage = getOrCreatePage(0);
        } else {
            targetPage = mPageContainer.getPage(pageCount - 1);
        }
        AppIconHost item = targetPage.addItem(info);
        if (item == null) {
            DockBase anotherPage = getOrCreatePage(pageCount);
            item = anotherPage.addItem(info);
        }
        registerItem(info, item);
    }

    /**
     * Same as appendItem, for folders: the last page first, then a new page when addFolder returns
     * null.
     */
    public void appendFolder(FolderInfo info) {
        int pageCount = mPageContainer.getTotalPages();
        DockBase targetPage = null;
        if (pageCount == 0) {
            targetPage = getOrCreatePage(0);
        } else {
            targetPage = mPageContainer.getPage(pageCount - 1);
        }
        if (targetPage.addFolder(info) == null) {
            DockBase anotherPage = getOrCreatePage(pageCount);
            anotherPage.addFolder(info);
        }
    }

    /**
     * Opens the folder layer over an icon: folders show their contents, a plain app is bound as a
     * single item, as after a hover merge. The icon rect is moved into workspace coordinates by
     * its container offset (dock left and top, or page container left and slidable layer top), the
     * folder animates out from it, and the icon stays hidden in its container until closeFolder.
     * mFolderOpen turns true only when the animation ends.
     */
    @Override
    public void openFolder(AppIconHost item) {
        if (!mFolderLayer.isAnimating() && !mFolderAnimating) {

            setFolderLayerBackground();

            mOpenedFromBottomBar = false;
            mOpeningItem = item;
            mOpeningIndex = item.getIndex();
            mFolderAnimating = true;
            int index = mOpeningIndex;
            mFolderOffsetX = 0;
            mFolderOffsetY = 0;
            if (item.getContainer() == -2) {
                mFolderOffsetX = mBottomBar.getLeft();
                mFolderOffsetY = mBottomBar.getTop();
                mOpenedFromBottomBar = true;
            } else {
                mFolderOffsetX = mPageContainer.getLeft();
                mFolderOffsetY = mSlidableLayer.getTop();
            }

            mFolderRect = new Rect(item.getBounds().left + mFolderOffsetX, item.getBounds().top + mFolderOffsetY, item.getBounds().right + mFolderOffsetX, item.getBounds().bottom + mFolderOffsetY);
            int itemX = mFolderRect.left;
            int itemY = mFolderRect.top;

            mFolderLayer.animateClearBg();
            if (item.isFolder()) {
                FolderInfo folderInfo = item.getFolderInfo();
                mFolderLayer.setFolderInfo(folderInfo);
            } else {
                mFolderLayer.bindItem(item);
            }
            mFolderLayer.animateOpen(true, itemX, itemY, new FolderLayer.FolderAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    DockBase target = getActivePage();
                    target.setHighlighted(false);
                    mBottomBar.setHighlighted(false);
                    AppIconHost item = mOpeningItem;
                    // Recomputed from the cell bounds after the animation so closeFolder returns
                    // to the icon's resting cell.
                    Rect r = AppIconHost.computeBounds(item.cellBounds, item.getPosition());
                    mFolderRect = new Rect(r.left + mFolderOffsetX, r.top + mFolderOffsetY, r.right + mFolderOffsetX, r.bottom + mFolderOffsetY);
                    mFolderOpen = true;
                    mFolderAnimating = false;
                }
            });

            DockBase target = mPageContainer.getFocusPage();
            if (mOpenedFromBottomBar) {
                mOpenedFromBottomBarTarget = mBottomBar;
            } else {
                mOpenedFromBottomBarTarget = target;
            }
            mOpenedFromBottomBarTarget.setItemHidden(mOpeningItem, true);
        }
    }

    @Override
    public boolean isEditing() {
        return mEditMode;
    }

    @Override
    public void clearSelection(AppIconHost item) {
        mSelectedItem = null;
        mDragItem = null;
    }

    @Override
    public boolean isIn3DTouchMode() {
        return m3DTouchActive;
    }

    /**
     * Called on each draw pass: while the Scroller runs, moves the slidable layer and both fades;
     * once it finished, a settled search page is reported and refreshAds runs once per visit, or
     * search is reset when the app page settled.
     */
    @Override
    public void computeScroll() {
        // Handle scroll animation
        if (!mScroller.isFinished()) {
            if (mScroller.computeScrollOffset()) {
                int dest = mScrollStartX + mScroller.getCurrX();
                mSlidableLayer.scrollTo(dest, mSlidableLayer.getScrollY());
                updateStaticLayerAlpha();
                updatePageBackgroundAlpha();
                invalidate();
            }
        } else {
            if (mScrollAnimating) {
                mScrollAnimating = false;
                updateStaticLayerAlpha();
                invalidate();
                if (isInSearchPage()) {
                    mSearchPage.getInSearchPage();
                    if (!mSearchShown) {
                        mSearchPage.refreshAds();
                        mSearchShown = true;
                    }
                } else {
                    if (mSearchShown) {
                        mSearchPage.resetSearch();
                        mSearchShown = false;
                    }
                }
            }
        }
    }

    /**
     * Binds the child layers and applies grid sizes from ScreenDimens; it must run before any
     * touch or load call, which onFinishInflate ensures. The dock gets a single row and page index
     * -2, the value used elsewhere to recognise dock items.
     */
    public void initViews() {
        mPageContainer = ((PageContainer) findViewById(R.id.page_container));
        mPageContainer.setWorkspace(this);
        mBottomBar = ((BottomBar) findViewById(R.id.bottombar));

        int bottombarItemCount = ScreenDimens.getDockColumns();
        mBottomBar.setGridSize(1, bottombarItemCount);
        mBottomBar.setWorkspace(this);
        mBottomBar.setPageIndex(-2);
        mDragLayer = (DragingLayer) findViewById(R.id.draging_layer);
        mDragLayer.setWorkspace(this);
        mFolderLayer = ((FolderLayer) findViewById(R.id.folder_layer));
        mFolderLayer.setWorkspace(this);
        mTouch3DLayer = ((Touch3DLayer) findViewById(R.id.touch_layer));
        mTouch3DLayer.setWorkspace(this);
        // A click on the menu layer itself dismisses the long-press menu.
        mTouch3DLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "mTouch3dLayer onClick hideLayer");
                if (m3DTouchActive) {
                    m3DTouchActive = false;
                    mTouch3DLayer.hideLayer(null);
                }
            }
        });

        mPageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        mPageIndicator.setLeftIcon(R.layout.indicator_search);

        mPageContainer.setIndicator(mPageIndicator);

        int row = ScreenDimens.getPageRows();
        int column = ScreenDimens.getPageColumns();
        mPageContainer.setPageSize(row, column);

        mAppPage = findViewById(R.id.app_page);
        mSlidableLayer = findViewById(R.id.slidable_layer);
        mSearchPage = ((SearchPage) findViewById(R.id.search_page));
        mStaticLayer = findViewById(R.id.static_layer);
        mPageLayer = findViewById(R.id.page_layer);

        View bottomBarBg = findViewById(R.id.bottombar_bg);
        LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) bottomBarBg.getLayoutParams();
        bottomParams.height = ScreenDimens.getDockHeight();
        // Side margins are 13% of the dock height, e.g. a height of 300 gives 39 px each side.
        bottomParams.leftMargin = (int) (bottomParams.height * 0.13);
        bottomParams.rightMargin = bottomParams.leftMargin;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBottomBar.getLayoutParams();
        params.height = ScreenDimens.getDockHeight();

        initSlidableLayer();
    }

    /**
     * Any change reported by an item keeps edit mode on across onPause.
     */
    @Override
    public void markDirty(AppIconHost item) {
        mDirty = true;
    }

    /**
     * With the wallpaper effect on, fills the view black, then draws a 50 px round rect with
     * SRC_OUT, which clears the opaque black inside it and leaves black only in the corners;
     * children are drawn on top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (WallpaperBackground.getInstance().isEnabled()) {

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 50, 50, paint);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Always consumes the event. Down selects the touched icon and arms the 500 ms long press, or
     * starts a drag at once in edit mode; move either swipes the slidable layer or moves the drag;
     * up snaps a swipe, finishes a merge, closes a folder or settles a drop.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        if (!mTouchLocked) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Record initial reference
                    mSelectedItem = null;
                    mDragItem = null;
                    mScrollDirection = DIRECTION_NONE;
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    } else {
                        mVelocityTracker.clear();
                    }
                    mVelocityTracker.addMovement(event);

                    // No new selection while a folder animates.
                    if (!mFolderAnimating) {
                        // Ignore the touch while the folder layer or page container reports busy
                        boolean busy = false;
                        if (mFolderOpen) {
                            busy = mFolderLayer.isIdle();
                        } else {
                            busy = mPageContainer.isAtEdge();
                        }

                        if (!busy) {
                            mDownX = event.getX();
                            mDownY = event.getY();
                            mHasMoved = false;
                            mHorizontalSwipe = false;
                            if (!mDragLayer.isDragging()) {
                                // Hit-test in each layer's own coordinates: the folder uses the
                                // raw point, the pages are shifted by the status bar, the dock by
                                // its left and top plus the status bar. No hit-test over the
                                // search page or while the menu is up.
                                if (!isInSearchPage() && !m3DTouchActive) {
                                    if (mFolderOpen) {
                                        mSelectedItem = mFolderLayer.itemAt((int) mDownX, (int) mDownY, 0, 0);
                                    } else if (mDownY < mBottomBar.getTop()) {
                                        mSelectedItem = mPageContainer.itemAt((int) mDownX, (int) mDownY, 0, mStatusBarHeight);
                                    } else {
                                        mSelectedItem = mBottomBar.itemAt((int) mDownX, (int) mDownY, mBottomBar.getLeft(), mBottomBar.getTop() + mStatusBarHeight);
                                    }
                                }
                                if (mSelectedItem != null) {
                                    mSelectedItem.setTouched(true);
                                }
                                // Outside edit mode a hold becomes a long press after 500 ms; in
                                // edit mode, over the search page or with the menu up, a hit icon
                                // starts a drag right away.
                                if (!mEditMode && !isInSearchPage() && !m3DTouchActive) {
                                    mHandler.removeMessages(mMsgStartLongPress);
                                    mHandler.sendEmptyMessageDelayed(mMsgStartLongPress, 500);
                                } else {
                                    if (mSelectedItem != null) {
                                        startItemDrag();
                                    }
                                    mLastTouchX = event.getX();
                                    mLastTouchY = event.getY();
                                }
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    mLongPressPending = false;
                    if (mSelectedItem != null) {
                        mSelectedItem.setTouched(false);
                    }

                    // A swipe wins over every other release action; only the snap runs.
                    if (mHorizontalSwipe) {
                        snapSlidableLayer();

                        // Clear state
                        mSelectedItem = null;
                        mDragItem = null;
                    } else {
                        mHandler.removeMessages(mMsgStartLongPress);
                        mHandler.removeMessages(mMsgLongPress3D);
                        // Released mid folder animation: reserve a slot in the other layer for the
                        // dragged item.
                        if (mFolderAnimating) {
                            if (mDraggingItem) {
                                showCrossLayerDropRect();
                            }
                        } else {
                            // Released during a hover, after the first blink and before the fifth:
                            // merge. Into a folder, the dragged app is added and the icon rebuilt;
                            // onto an app, a new folder holding a copy of the target's info and
                            // the dragged app replaces the target at its index.
                            if (mAutoPageTurning && mHoverTargetItem != null) {
                                // Handle folder forming
                                if (mHoverTargetItem.isFolder()) {
                                    // Add to the folder
                                    FolderInfo info = mHoverTargetItem.getFolderInfo();
                                    info.addItem(mDragItem.getAppInfo());
                                    info.icon = info.createIcon(getContext());
                                    mHoverTargetItem.refreshIcon();
                                    mHoverTargetItem.setIcon(info.icon);
                                    mHoverTargetItem.setMergeTarget(false);

                                    if (mHoverTargetItem.getFolderInfo().page == -2) {
                                        mBottomBar.layoutCells(false);
                                        mBottomBar.setHighlighted(true);
                                    } else {
                                        DockBase target = getActivePage();
                                        target.layoutCells(false);
                                        target.setHighlighted(true);
                                    }
                                } else {
                                    int index = mHoverTargetItem.getIndex();
                                    FolderInfo info = new FolderInfo();
                                    info.title = getResources().getString(R.string.default_folder_name);
                                    info.addItem(new AppInfo(mHoverTargetItem.getAppInfo()));
                                    info.addItem(mDragItem.getAppInfo());

                                    // Show icon
                                    info.icon = info.createIcon(getContext());
                                    AppIconHost folderItem = new AppIconHost(getContext(), info);
                                    if (mHoverTargetItem.getAppInfo().page == -2) {
                                        mBottomBar.placeItem(folderItem, index);
                                        mBottomBar.removeItem(mHoverTargetItem);
                                        mBottomBar.layoutCells(false);
                                        mBottomBar.setHighlighted(true);
                                    } else {
                                        DockBase target = getActivePage();
                                        target.placeItem(folderItem, index);
                                        target.removeItem(mHoverTargetItem);
                                        target.layoutCells(false);
                                        target.setHighlighted(true);
                                    }
                                }

                                // Clear state
                                mHoverTargetItem = null;
                                // The dragged app now lives in the folder, so endDrag gets no sink
                                // target.
                                endDrag(null);
                            } else if (mFolderOpen && !mHasMoved && mDragItem == null
                                    && mFolderLayer.isInsideFolder((int) x, (int) y) && !m3DTouchActive) {
                                // Tap with a folder open, no movement and no drag: closes it when
                                // isInsideFolder holds for the point.
                                closeFolder();
                            } else if (mEditMode && mDraggingItem && !mDragLayer.isDragging()) {
                                // Clear previous hover status
                                if (mDraggingItem) {
                                    // Drop in edit mode once the drag layer is idle: the vacant
                                    // slot is shown again and hover cleared, and a tapped folder
                                    // that was not moved opens.
                                    showVacantDropRect();
                                    mHandler.removeMessages(mMsgHoverTick);
                                    if (mHoverTargetItem != null) {
                                        mHoverTargetItem.setMergeTarget(false);
                                    }
                                    if (mDragItem != null) {
                                        mDragItem.setMerging(false);
                                    }
                                }

                                if (mSelectedItem != null && mSelectedItem.isFolder() && !mHasMoved) {
                                    // Open the folder
                                    openFolder(mSelectedItem);
                                }
                                // Clear state
                                mSelectedItem = null;
                                mDragItem = null;
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:

                    // Moves are ignored while the long-press menu is up.
                    if (!m3DTouchActive) {
                        int currentDiffX = (int) (event.getX() - mDownX);
                        int currentDiffY = (int) (event.getY() - mDownY);
                        // The icon gap acts as the slop: with a gap of 20 px the finger must move
                        // more than 20 px on either axis.
                        if (!mHasMoved && (Math.abs(currentDiffX) > ScreenDimens.getIconGap() || Math.abs(currentDiffY) > ScreenDimens.getIconGap())) {
                            mHasMoved = true;
                        }

                        // Track velocity for flings
                        mVelocityTracker.addMovement(event);
                        // Velocity in px per second, read by snapSlidableLayer on release.
                        mVelocityTracker.computeCurrentVelocity(1000);

                        // Check direction / state for the continuous motion
                        if (mScrollDirection == DIRECTION_NONE) {
                            updateScrollDirection(currentDiffX, currentDiffY);
                        }

                        // Handle horizontal swipes
                        updateHorizontalSwipe(currentDiffX);

                        // Per-event deltas, since mLastTouchX and mLastTouchY are updated after
                        // every event.
                        int horizontalDiff = (int) (event.getX() - mLastTouchX);
                        int verticalDiff = (int) (event.getY() - mLastTouchY);

                        if (mHorizontalSwipe) {
                            scrollSlidableLayer(horizontalDiff);
                        } else if (mEditMode && mDraggingItem && !mDragLayer.isDragging() && mDragItem != null) {
                            // Drag current target item
                            mDragLayer.moveDrag(horizontalDiff, verticalDiff);

                            // Handle drag hover states once the item rests
                            if (!mFolderAnimating && Math.abs(horizontalDiff) <= 1 && Math.abs(verticalDiff) <= 1) {
                                handleDragHover();
                            }
                        }
                    }
                    break;
            }
            // Children see the touch only outside an edit-mode drag and a swipe, while no folder
            // animates and the view is resumed.
            if (!(mEditMode && (mDraggingItem || mDragLayer.isDragging())) && !mHorizontalSwipe) {
                if (!mFolderAnimating) {
                    if (mResumed) {
                        super.dispatchTouchEvent(event);
                    }
                }
            }
            // Updated for every event, including down, so the first move delta is taken from the
            // down point.
            mLastTouchX = event.getX();
            mLastTouchY = event.getY();
        }
        return true;
    }

    /**
     * Unlocks touch, clears the dirty flag and restarts the one-second refresh. Before the first
     * load completes it only schedules a wallpaper update 200 ms later; afterwards it redraws
     * pages, dock and any open folder and re-reads dock style, labels and smart boost settings.
     */
    public void onResume() {
        mResumed = true;
        mTouchLocked = false;
        mDirty = false;
        startPeriodicRefresh();
        if (!mLoadComplete) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "call updateBackground 1");
                    WallpaperBackground.getInstance().updateBackground(getContext());
                }
            }, 200);
        } else {
            if (mPageContainer != null) {
                mPageContainer.refreshPages();
            }
            if (mBottomBar != null) {
                mBottomBar.invalidate();
            }
            if (mFolderOpen) {
                mFolderLayer.pageContainer.refreshPages();
            }

            if (mSearchPage != null) {
                mSearchPage.refreshRecentApps();
            }

            updateBottomBarBackground();

            mBottomBar.refreshLabelSetting();

            applySmartBoost();

            mSearchPage.onPageShown();

            Logger.d(TAG, "call updateBackground  2");
            WallpaperBackground.getInstance().updateBackground(getContext());
        }
    }

    /**
     * Leaves edit mode unless markDirty was called, stops the refresh and cancels both long-press
     * stages so neither fires while paused.
     */
    public void onPause() {
        if (mEditMode && !mDirty) {
            exitEditMode();
        }
        stopPeriodicRefresh();

        mSearchPage.onPageHidden();

        mHandler.removeMessages(mMsgStartLongPress);
        mHandler.removeMessages(mMsgLongPress3D);

        mResumed = false;
    }

    public void onDestroy() {

        mSearchPage.onPageDestroyed();
    }

    /**
     * Appends one empty page after the last.
     */
    public void addPage() {
        int pageCount = mPageContainer.getTotalPages();
        getOrCreatePage(pageCount);
    }

    /**
     * Marks load complete, starts dock animations with labels hidden, saves positions and, when
     * the application reports ready, icons.
     */
    public void onLoadComplete() {
        Log.e(TAG, "onLoadComplete");
        mPageContainer.onLoadComplete();
        mPageContainer.invalidate();

        mBottomBar.applyAnimations();
        mBottomBar.showLabels(false);
        mBottomBar.invalidate();

        saveItemPositions();

        if (LaucherApplication.getInstance().isReady()) {
            saveItemIcons();
        }
        mLoadComplete = true;

        if (mSearchPage != null) {
            mSearchPage.refreshRecentApps();
        }
    }

    public void refresh() {

    }

    /**
     * Reloads page contents, including an open folder's, and saves positions again.
     */
    public void reload() {
        if (mFolderOpen) {
            mFolderLayer.pageContainer.reload();
        }
        mPageContainer.reload();
        mBottomBar.applyAnimations();
        mBottomBar.showLabels(false);
        mBottomBar.invalidate();
        postInvalidate();
        saveItemPositions();
    }

    /**
     * Needs mSelectedItem set. Creates the floating copy in workspace coordinates with the same
     * offsets as the touch hit-test (dock: left, top plus status bar; folder: its container's left
     * and top; pages: container left, top plus status bar), starts the drag layer and re-arms edge
     * page turning.
     */
    public void startItemDrag() {
        DockBase activePage = getActivePage();
        int offsetX = 0;
        int offsetY = 0;
        if (mSelectedItem.getContainer() == -2) {
            offsetX = mBottomBar.getLeft();
            offsetY = mBottomBar.getTop() + mStatusBarHeight;
            mDragItem = mBottomBar.createDragItem(mSelectedItem, offsetX, offsetY);
        } else {
            if (mFolderOpen) {
                PageContainer container = mFolderLayer.pageContainer;
                offsetX = container.getLeft();
                offsetY = container.getTop();
            } else {
                PageContainer container = mPageContainer;
                offsetX = container.getLeft();
                offsetY = container.getTop() + mStatusBarHeight;
            }
            mDragItem = activePage.createDragItem(mSelectedItem, offsetX, offsetY);
        }
        // Start drag immediately
        mDragLayer.startDrag(mDragItem);
        mDragLayer.setVisibility(VISIBLE);
        mDraggingItem = true;
        mPageChangeReady = true;
        Analytics.logEvent("UMEVENT_START_DRAGING_APP");
    }

    /**
     * Clears the flag at once; the cleanup runs later in the mMsgExitEditMode case.
     */
    public void exitEditMode() {
        if (mEditMode) {
            mEditMode = false;
            mHandler.sendEmptyMessage(mMsgExitEditMode);
        }
    }

    /**
     * Starts shaking on every layer and the 25 ms frame tick chain, which stops itself once edit
     * mode ends.
     */
    public void enterEditMode() {
        if (!mEditMode) {
            mEditMode = true;
            mPageContainer.setShakingMode(true);
            mBottomBar.setShakingMode(true);
            mFolderLayer.setShakingMode(true);
            mHandler.sendEmptyMessageDelayed(mMsgFrameTick, mFrameInterval);
        }
    }

    /**
     * Shows the long-press menu over a blurred backdrop for a selected app. The mode flag is set
     * before the checks, so it is true even when the context is not an Activity or no app is
     * selected.
     */
    public void open3DTouch() {
        Log.e(TAG, "open3DTouch");
        m3DTouchActive = true;
        Context context = getContext();
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }

        if (activity == null) {
            return;
        }
        if (mSelectedItem == null) {
            return;
        }
        if (mSelectedItem.isFolder()) {
            return;
        }
        Log.e(TAG, "open3DTouch  2");

        setTouch3DLayerBackground();
        mTouch3DLayer.showLayer(mSelectedItem);
        vibrate();
    }

    /**
     * Children exist only after inflation, so the views are bound here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Back handling by priority: close the menu, leave edit mode when the drag layer is not
     * dragging, close a folder, return from search to the app page, otherwise scroll to page 0.
     * Exceptions are swallowed.
     */
    public void onBackPressed() {
        try {
            if (mTouch3DLayer.getVisibility() == VISIBLE) {
                Log.e(TAG, "onBackPressed  hideLayer");
                if (m3DTouchActive) {

                    mTouch3DLayer.hideLayer(null);
                    m3DTouchActive = false;
                }
            } else {
                if (mEditMode && !mDragLayer.isDragging()) {
                    exitEditMode();
                } else if (mFolderOpen) {
                    closeFolder();
                } else {
                    if (isInSearchPage()) {
                        scrollToAppPage();
                    } else {
                        mPageContainer.scrollToPage(0, true);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Removes any queued refresh before sending one right away, so repeated calls never run two
     * chains.
     */
    public void startPeriodicRefresh() {
        mHandler.removeMessages(mMsgPeriodicRefresh);
        mHandler.sendEmptyMessage(mMsgPeriodicRefresh);
    }

    public void stopPeriodicRefresh() {
        mHandler.removeMessages(mMsgPeriodicRefresh);
    }

    /**
     * Zeroes badges on folders, typed icons and, when one is open, the folder's icons; badges
     * already at 0 are not redrawn.
     */
    public void clearBadgeCounts() {
        ArrayList<AppIconHost> items = new ArrayList<>();
        items.addAll(mPageContainer.getItemList());
        items.addAll(mBottomBar.getItemList());
        for (int i = 0; i < items.size(); i++) {
            AppIconHost item = items.get(i);
            if (item.isFolder()) {
                if (item.getBadgeCount() != 0) {
                    item.setBadgeCount(0);
                    item.refreshBadge();
                }
            } else {
                if ((item.appInfo.itemType != AppInfo.TYPE_APP)
                        && (item.appInfo.itemType != AppInfo.TYPE_FOLDER)) {
                    if (item.appInfo.packageName.equals("com.tencent.mobileqq")) {
                    }
                    if (item.getBadgeCount() != 0) {
                        item.setBadgeCount(0);
                        item.refreshBadge();
                    }
                }
            }
        }
        if (mFolderOpen) {
            ArrayList<AppIconHost> children = mFolderLayer.pageContainer.getItemList();
            for (int j = 0; j < children.size(); j++) {
                AppIconHost child = children.get(j);
                if ((child.appInfo.itemType != AppInfo.TYPE_APP) && (child.appInfo.itemType != AppInfo.TYPE_FOLDER)) {
                    if (child.getBadgeCount() != 0) {
                        child.setBadgeCount(0);
                        child.refreshBadge();
                    }
                }
            }
        }
    }

    @Override
    public void setIn3DTouchMode(boolean isIn3DTouchMode) {
        m3DTouchActive = isIn3DTouchMode;
    }

    /**
     * Badge for the item registered as mMessageItem; its page is redrawn through postInvalidate.
     */
    public void setMessageCount(int count) {
        if (mMessageItem != null) {
            mMessageItem.setBadgeCount(count);
            DockBase page = mMessageItem.getPage();
            if (page != null) {
                page.postInvalidate();
            }
        }
    }

    /**
     * Uses the reported height as the bottom margin when a navigation bar exists, else 13% of the
     * dock height, e.g. 300 gives 39 px. The layout params are changed in place, so a later layout
     * pass applies them.
     */
    public void setNavigationBarHeight(int height) {
        Logger.d(TAG, "setNavigationBarHeight  height=" + height);
        boolean hasNavigationBar = hasNavigationBar();
        if (!hasNavigationBar) {
            height = (int) (ScreenDimens.getDockHeight() * 0.13);
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSlidableLayer.getLayoutParams();
        params.bottomMargin = height;
        params = (FrameLayout.LayoutParams) mStaticLayer.getLayoutParams();
        params.bottomMargin = height;
    }

    /**
     * Badge for the item registered as mPhoneCallItem; its page is redrawn through postInvalidate.
     */
    public void setPhoneCallCount(int count) {
        if (mPhoneCallItem != null) {
            mPhoneCallItem.setBadgeCount(count);
            DockBase page = mPhoneCallItem.getPage();
            if (page != null) {
                page.postInvalidate();
            }
        }
    }

    @Override
    public void setSelectedItem(AppIconHost selectedItem) {
        mSelectedItem = selectedItem;
    }

    /**
     * Stores the height used in every touch and drop-rect conversion and pushes the slidable layer
     * below the status bar.
     */
    public void setStatusBarHeight(int height) {
        Logger.d(TAG, "setStatusBarHeight  height=" + height);
        mFolderLayer.setTopOffset(height);
        mStatusBarHeight = height;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSlidableLayer.getLayoutParams();
        params.topMargin = height;
    }
}
