/*
 * Holds the drawing state of one home-screen item, either an app or a folder, and paints it on the
 * Canvas of the DockBase set as its page. That page also positions the item through bounds and
 * cellBounds. Setters change a field and call invalidate, which repaints the whole page. draw
 * stacks the entering animation, the edit-mode shake, the merge fade and the merge-target zoom
 * onto the canvas, and then drawIcon paints the bitmap, press shade, badge and label.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.syrorel.alauncher.activity.PersonalizationActivity;
import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.BadgeStore;
import com.syrorel.alauncher.model.FolderInfo;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncher.ScreenDimens;

/**
 * One item of the home screen, an app or a folder, drawn by the DockBase that holds it: icon,
 * label, badge, the shaking of edit mode and the blinking of a merge target. bounds is where it
 * is drawn in its container, cellBounds the cell it rests in.
 */
public class AppIconHost {

    public AppInfo appInfo;
    public FolderInfo folderInfo;
    public Rect cellBounds = new Rect();

    Context context;
    Bitmap icon;
    String title;
    DockBase page;
    /**
     * Stays -1 until a page lays the item out. layoutCells then sets it to the item's place in the
     * page's list.
     */
    int index = -1;
    /**
     * bounds is where draw paints the item, and it can move away from the cell, for example when
     * offset into the drag layer; cellBounds stays the resting cell.
     */
    Rect bounds = new Rect();
    boolean labelVisible = true;
    /**
     * Hidden items are not drawn and are skipped by the page's hit tests.
     */
    boolean hidden;
    boolean touched;
    boolean merging;
    boolean mergeTarget;
    boolean blinkOn;
    int badgeCount;
    /**
     * Non-null only while the entering animation runs; draw drops it once the animation has
     * finished.
     */
    Animation enterAnimation;

    public AppIconHost(Context context, AppInfo info) {
        this.context = context;
        appInfo = info;
        icon = info.icon;
        title = info.title;
        badgeCount = BadgeStore.getInstance().getBadgeCount(info.packageName);
    }

    public AppIconHost(Context context, FolderInfo info) {
        this.context = context;
        folderInfo = info;
        icon = info.icon;
        title = info.title;
        // A folder's badge is the sum of its apps' counts, taken once here; for example, apps with
        // 2 and 3 give 5.
        for (AppInfo child : info.items) {
            badgeCount += BadgeStore.getInstance().getBadgeCount(child.packageName);
        }
    }

    /**
     * Copies the layout state into new Rect objects, so moving the copy's bounds leaves the
     * original's alone. The touch, merge, hidden, blink and animation states start cleared.
     */
    public AppIconHost(AppIconHost other) {
        context = other.context;
        appInfo = other.appInfo;
        folderInfo = other.folderInfo;
        icon = other.icon;
        title = other.title;
        page = other.page;
        index = other.index;
        bounds = new Rect(other.bounds);
        cellBounds = new Rect(other.cellBounds);
        labelVisible = other.labelVisible;
        badgeCount = other.badgeCount;
    }

    /**
     * The icon's square in a cell: centred across, below a small spacing from the top.
     */
    public static Rect adjustRect(Context context, Rect cell) {
        // For example, a cell from x 0 to 200 with an icon 120 wide gives an icon square from 40
        // to 160.
        int w = ScreenDimens.getScaledIconWidth();
        int h = ScreenDimens.getScaledIconHeight();
        int left = cell.centerX() - w / 2;
        int top = cell.top + ScreenDimens.getLabelSpacing();
        return new Rect(left, top, left + w, top + h);
    }

    /**
     * The bounds an item rests at in its cell at that position.
     */
    public static Rect computeBounds(Rect cellBounds, int position) {
        return new Rect(cellBounds);
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    /**
     * The app of the item, whose title the long-press menu shows.
     */
    public AppInfo getItemInfo() {
        return appInfo;
    }

    public boolean isFolder() {
        return folderInfo != null;
    }

    public Rect getBounds() {
        return bounds;
    }

    public int getIndex() {
        return index;
    }

    public int getPosition() {
        return isFolder() ? folderInfo.position : appInfo.position;
    }

    /**
     * The page index of the container: -2 for the dock.
     */
    public int getContainer() {
        return page == null ? -1 : page.pageIndex;
    }

    public DockBase getPage() {
        return page;
    }

    /**
     * The icon's square in the window.
     */
    public Rect getIconRect() {
        // adjustRect works in page coordinates, so the page's position in the window is added.
        // With no page, the rect stays in page coordinates.
        Rect rect = adjustRect(context, bounds);
        if (page != null) {
            int[] location = new int[2];
            page.getLocationInWindow(location);
            rect.offset(location[0], location[1]);
        }
        return rect;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
    }

    public boolean isBlinkOn() {
        return blinkOn;
    }

    public void setBlinkOn(boolean on) {
        blinkOn = on;
        invalidate();
    }

    public boolean isMergeTarget() {
        return mergeTarget;
    }

    public void setMergeTarget(boolean target) {
        mergeTarget = target;
        // Blinking restarts from off whenever the target state changes, so the label shows again
        // at once.
        blinkOn = false;
        invalidate();
    }

    public void setMerging(boolean merging) {
        this.merging = merging;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
        invalidate();
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setLabelVisible(boolean visible) {
        labelVisible = visible;
        invalidate();
    }

    /**
     * Starts the dock's entering animation for this item; the scale-out one is not played.
     */
    public void setAnimations(int enterAnim, int scaleOutAnim) {
        enterAnimation = AnimationUtils.loadAnimation(context, enterAnim);
        // The animation is sized to the item's cell and to a parent of screen width and dock
        // height. Those sizes resolve any relative values in the animation resource.
        enterAnimation.initialize(cellBounds.width(), cellBounds.height(), ScreenDimens.getScreenWidth(), ScreenDimens.getDockHeight());
        enterAnimation.start();
        invalidate();
    }

    /**
     * Takes the icon and title of the item's app again.
     */
    public void refresh() {
        icon = appInfo.icon;
        title = appInfo.title;
        invalidate();
    }

    public void refreshIcon() {
        if (isFolder()) {
            icon = folderInfo.icon;
        }
        invalidate();
    }

    public void refreshBadge() {
        invalidate();
    }

    /**
     * The item has no view of its own, so any change repaints the page that holds it. Before a
     * page is set, nothing happens.
     */
    void invalidate() {
        if (page != null) {
            page.invalidate();
        }
    }

    /**
     * Draws the item at its bounds, as its container shows it.
     */
    void draw(Canvas canvas) {
        if (hidden) {
            return;
        }
        Rect iconRect = adjustRect(context, bounds);
        canvas.save();
        // getTransformation returns true while the animation still has frames to run. The
        // transform is applied about the item's top-left corner by translating there and back, and
        // invalidate asks for the next frame.
        if (enterAnimation != null) {
            Transformation t = new Transformation();
            if (enterAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t)) {
                canvas.translate(bounds.left, bounds.top);
                canvas.concat(t.getMatrix());
                canvas.translate(-bounds.left, -bounds.top);
                invalidate();
            } else {
                enterAnimation = null;
            }
        }
        if (page != null && page.shaking) {
            // The angle swings between -2.5 and 2.5 degrees over time. Adding index gives
            // neighbouring items different phases, so they do not move in step; the page's
            // tickAnimation keeps requesting frames while it shakes.
            float angle = (float) Math.sin(SystemClock.uptimeMillis() / 50.0 + index) * 2.5f;
            canvas.rotate(angle, iconRect.exactCenterX(), iconRect.exactCenterY());
        }
        if (merging) {
            // A layer at alpha 160 of 255 fades the item being merged. The single restore at the
            // end pops this layer together with the earlier save.
            canvas.saveLayerAlpha(new RectF(bounds), 160);
        }
        if (mergeTarget) {
            canvas.scale(1.2f, 1.2f, iconRect.exactCenterX(), iconRect.exactCenterY());
        }
        // While the blink is on, the label is left out.
        drawIcon(canvas, iconRect, !blinkOn);
        canvas.restore();
    }

    /**
     * Draws the icon into rect with its badge, and the label under it when labelled.
     */
    public void drawIcon(Canvas canvas, Rect rect, boolean labelled) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (icon != null && !icon.isRecycled()) {
            canvas.drawBitmap(icon, null, rect, paint);
        }
        if (touched) {
            paint.setColor(0x55000000);
            // The press shade is a rounded square with corners at 22% of the icon width, for
            // example 26.4 px on a 120 px icon.
            float round = rect.width() * 0.22f;
            canvas.drawRoundRect(new RectF(rect), round, round, paint);
        }
        TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setTextAlign(Paint.Align.CENTER);
        if (badgeCount > 0) {
            // The circle's radius is a sixth of the icon width, centred half a radius in from the
            // top-right corner, so it overhangs the icon. For a 120 px icon, r is 20 and the
            // centre sits 10 px left of the right edge and 10 px below the top.
            float r = rect.width() / 6f;
            paint.setColor(Color.rgb(0xf4, 0x43, 0x36));
            canvas.drawCircle(rect.right - r / 2, rect.top + r / 2, r, paint);
            text.setColor(Color.WHITE);
            text.setTextSize(r * 1.2f);
            canvas.drawText(String.valueOf(badgeCount), rect.right - r / 2, rect.top + r, text);
        }
        if (labelled && labelVisible && title != null) {
            // The colour is read from preferences on every draw: black only when TEXT_COLOR_BLACK
            // is stored, and white otherwise or when nothing is stored.
            int color = PrefsHelper.getInt(context, LauncherConfig.textColorValue, PersonalizationActivity.TEXT_COLOR_WHITE);
            text.setColor(color == PersonalizationActivity.TEXT_COLOR_BLACK ? Color.BLACK : Color.WHITE);
            text.setTextSize(ScreenDimens.getScaledTextSize());
            // The label may take the wider of the icon and the cell before it is cut with an
            // ellipsis.
            int width = Math.max(rect.width(), cellBounds.width());
            String label = TextUtils.ellipsize(title, text, width, TextUtils.TruncateAt.END).toString();
            // The baseline sits one label spacing plus one text size below the icon.
            canvas.drawText(label, rect.exactCenterX(), rect.bottom + ScreenDimens.getLabelSpacing() + text.getTextSize(), text);
        }
    }
}
