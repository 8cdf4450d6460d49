/*
 * A custom View that lays out, paints and handles taps for a grid of AppIconHost items, used for
 * home-screen pages, the dock and folder contents. items is kept dense and in order, and
 * layoutCells maps each list index to a cell, skipping the one slot marked by insertIndex during a
 * drag. Drag code calls createDragItem to lift an item and leave a gap, setVacantAt to move the
 * gap, and insertItem or restoreItem to fill it, which also closes it. Only one container at a
 * time holds a gap, tracked in vacantPage. layoutCells also writes each item's page, position and
 * folder back into its AppInfo or FolderInfo.
 */
package com.syrorel.alauncher.view;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.syrorel.alauncher.activity.PersonalizationActivity;
import com.syrorel.alauncher.activity.PreferenceActivity;
import com.syrorel.alauncher.activity.WallpaperSettingActivity;
import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.FolderInfo;
import com.syrorel.alauncher.model.RecentAppRecord;
import com.syrorel.ilauncher.ScreenDimens;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A grid page of AppIconHost cells, filled in order without gaps: an item's position is its index.
 * While an item is dragged, one slot of one container (insertIndex) is kept vacant for it. A tap
 * on an item outside edit mode opens it.
 */
public class DockBase extends View {

    protected ArrayList<AppIconHost> items = new ArrayList<AppIconHost>();
    protected ArrayList<Rect> cellRects = new ArrayList<Rect>();
    protected int rows = 1;
    protected int columns = 1;
    protected int cellWidth;
    protected int cellHeight;
    protected int cellSpacing;
    protected int maxItems;
    /**
     * The vacant slot, or -1 when there is none. It may equal items.size(), which is a gap after
     * the last item.
     */
    protected int insertIndex = -1;
    /**
     * Shifts every row down. It is read only by computeCells, so cells are recomputed only on the
     * next computeCells call.
     */
    protected int topOffset;

    int pageIndex;
    WorkSpace workspace;
    /** The folder whose items this page shows, or null for the home screen. */
    FolderInfo folder;
    boolean shaking;
    boolean highlighted;

    /** The one container holding a vacant slot. */
    private static DockBase vacantPage;

    /**
     * The item under ACTION_DOWN. A tap opens an item only if the finger lifts over that same
     * item.
     */
    private AppIconHost pressed;

    public DockBase(Context context) {
        super(context);
    }

    public DockBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DockBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGridSize(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        // maxItems equals the number of cells, so isFull and the cell list agree.
        maxItems = rows * columns;
        computeCells();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setWorkspace(WorkSpace workspace) {
        this.workspace = workspace;
    }

    /**
     * Cells of columns + 1 equal spaces across, the grid centred, rows sharing the height.
     */
    void computeCells() {
        cellSpacing = ScreenDimens.getCellSpacing();
        // For example, width 1080 with 4 columns and spacing 20 gives (1080 - 80) / 5 + 20 = 220
        // per cell, and left = (1080 - 880) / 2 = 100, so the grid spans 100 to 980. Integer
        // division drops any remainder. onSizeChanged recomputes the cells with the real size.
        cellWidth = (getWidth() - cellSpacing * columns) / (columns + 1) + cellSpacing;
        cellHeight = getHeight() / rows;
        int left = (getWidth() - cellWidth * columns) / 2;
        cellRects.clear();
        for (int k = 0; k < maxItems; k++) {
            int r = k / columns;
            int c = k % columns;
            cellRects.add(new Rect(left + c * cellWidth, topOffset + r * cellHeight,
                    left + (c + 1) * cellWidth, topOffset + (r + 1) * cellHeight));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeCells();
        // Once the cells change, the items are put back into them.
        layoutCells(false);
    }

    /**
     * Puts every item in its cell, skipping the vacant slot, and records its page and position.
     * The argument is taken for the containers that animate it; items here move at once.
     */
    public void layoutCells(boolean init) {
        int slot = 0;
        for (int i = 0; i < items.size(); i++) {
            // For example, with insertIndex 1 and three items, the items take slots 0, 2 and 3,
            // leaving slot 1 empty.
            if (slot == insertIndex) {
                slot++;
            }
            AppIconHost item = items.get(i);
            item.page = this;
            item.index = i;
            // An item pushed past the last cell gets an empty rect, so taps and hover tests never
            // find it.
            item.cellBounds.set(slot < cellRects.size() ? cellRects.get(slot) : new Rect());
            item.bounds.set(item.cellBounds);
            if (item.isFolder()) {
                // The position written back is the list index, not the slot, so an open gap does
                // not shift stored positions.
                item.folderInfo.page = pageIndex;
                item.folderInfo.position = i;
            } else {
                item.appInfo.page = pageIndex;
                item.appInfo.position = i;
                // An app's folderId follows the page it is laid out on: the folder's id, or -1 on
                // the home screen.
                item.appInfo.folderId = folder == null ? -1 : folder.id;
            }
            slot++;
        }
        invalidate();
    }

    /** Items come in order of their stored position; an item never stored goes last. */
    private static int storedPosition(AppIconHost item) {
        int p = item.isFolder() ? item.folderInfo.savedPosition : item.appInfo.savedPosition;
        // A negative stored position, meaning never saved, sorts after every saved one.
        return p < 0 ? Integer.MAX_VALUE : p;
    }

    private AppIconHost add(AppIconHost item) {
        int index = 0;
        // Using <= places a new item after existing items of equal position, so ties and unsaved
        // items keep the order they were added in. For example, stored 0, 2, 5 plus a new 2 gives
        // 0, 2, new, 5.
        while (index < items.size() && storedPosition(items.get(index)) <= storedPosition(item)) {
            index++;
        }
        items.add(index, item);
        layoutCells(false);
        return item;
    }

    /**
     * Adds the item in order of its stored position; null when the page is full.
     */
    public AppIconHost addItem(AppInfo info) {
        if (isFull()) {
            return null;
        }
        return add(createItem(info));
    }

    /**
     * The item for an app: the built-in kinds that refresh themselves get their own class.
     */
    AppIconHost createItem(AppInfo info) {
        // Built-in kinds are chosen by itemType; any other type, TYPE_SETTINGS included, becomes a
        // plain AppIconHost.
        if (info.itemType == AppInfo.TYPE_BOOST) {
            return new ClockItem(getContext(), info);
        } else if (info.itemType == AppInfo.TYPE_WALLPAPER) {
            return new WeatherItem(getContext(), info);
        } else if (info.itemType == AppInfo.TYPE_EFFECT) {
            return new BatteryItem(getContext(), info);
        }
        return new AppIconHost(getContext(), info);
    }

    public AppIconHost addFolder(FolderInfo info) {
        if (isFull()) {
            return null;
        }
        return add(new AppIconHost(getContext(), info));
    }

    public boolean isFull() {
        return items.size() >= maxItems;
    }

    public ArrayList<AppIconHost> getItemList() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Opens the vacant slot here, closing any other; a full page gives up its last item, which is
     * returned.
     */
    public AppIconHost setVacantAt(int index) {
        // Only one container may keep a gap, so the one that held it is closed and laid out again
        // first.
        if (vacantPage != null && vacantPage != this) {
            vacantPage.clearVacancy();
        }
        vacantPage = this;
        AppIconHost displaced = null;
        // A full page has no spare cell for the gap, so its last item is handed back for the
        // caller to place elsewhere, or to return later through restoreItem.
        if (isFull() && !items.isEmpty()) {
            displaced = items.remove(items.size() - 1);
        }
        // The gap is clamped into 0 to items.size(), so index 9 on a page of 5 items becomes 5. No
        // layout happens here; callers call layoutCells to show the gap.
        insertIndex = Math.max(0, Math.min(index, items.size()));
        return displaced;
    }

    void clearVacancy() {
        insertIndex = -1;
        if (vacantPage == this) {
            vacantPage = null;
        }
        // Clearing drops the gap and lays the items out again, so they close up.
        layoutCells(true);
    }

    public int getVacantPos() {
        return insertIndex;
    }

    /**
     * The vacant slot where an item would go next, or the last one of a full page.
     */
    public int getInsertablePosition() {
        if (insertIndex >= 0) {
            return insertIndex;
        }
        // With no gap, this is the next free slot; on a full page it is the last slot, whose item
        // would be pushed off.
        return isFull() ? maxItems - 1 : items.size();
    }

    public Rect getVacantRect() {
        int slot = insertIndex >= 0 ? insertIndex : items.size();
        return slot < cellRects.size() ? new Rect(cellRects.get(slot)) : new Rect();
    }

    /**
     * Takes the item out of the page for dragging, leaving its slot vacant, and moves its bounds
     * by the offsets into the drag layer.
     */
    public AppIconHost createDragItem(AppIconHost item, int offsetX, int offsetY) {
        // The index is read before removal so the gap opens exactly where the item sat. An item
        // not on this page gives -1, which clamps to slot 0.
        int index = items.indexOf(item);
        items.remove(item);
        setVacantAt(index);
        layoutCells(true);
        // Only bounds moves; cellBounds still names the cell the item left.
        item.bounds.offset(offsetX, offsetY);
        return item;
    }

    /**
     * Puts a dropped item into the vacant slot, or last.
     */
    public AppIconHost insertItem(AppIconHost item) {
        // The gap is clamped to the list length in case items were removed since it opened.
        int index = insertIndex >= 0 ? Math.min(insertIndex, items.size()) : items.size();
        items.add(index, item);
        clearVacancy();
        return item;
    }

    /**
     * Puts an item first, pushing the others on; returns the item pushed off a full page.
     */
    public AppIconHost dropItem(AppIconHost item) {
        items.add(0, item);
        // For example, on a full page of 20 the item that ends up 21st is removed and returned for
        // the caller to move on; with room to spare, null is returned.
        AppIconHost pushed = items.size() > maxItems ? items.remove(items.size() - 1) : null;
        layoutCells(false);
        return pushed;
    }

    /**
     * Gives back the item a vacant slot displaced; the slot closes.
     */
    public void restoreItem(AppIconHost item) {
        items.add(item);
        clearVacancy();
    }

    /**
     * Neither lays out nor sets index or position; a layoutCells call has to follow to put the
     * item into a cell.
     */
    public void placeItem(AppIconHost item, int index) {
        items.add(Math.max(0, Math.min(index, items.size())), item);
        item.page = this;
    }

    /**
     * Does not lay out; the caller calls layoutCells to close the space.
     */
    public void removeItem(AppIconHost item) {
        items.remove(item);
    }

    public void setItemHidden(AppIconHost item, boolean hidden) {
        item.hidden = hidden;
        invalidate();
    }

    /** The shown item whose cell holds the point, after taking the offsets off. */
    public AppIconHost itemAt(int x, int y, int xOffset, int yOffset) {
        for (AppIconHost item : items) {
            // The hit test covers the whole cell, label included, and skips hidden items.
            if (!item.hidden && item.cellBounds.contains(x - xOffset, y - yOffset)) {
                return item;
            }
        }
        return null;
    }

    /** The item whose icon is under the point: the one a dragged item would merge with. */
    public AppIconHost hoverTargetAt(int x, int y, int xOffset, int yOffset) {
        for (AppIconHost item : items) {
            // A smaller target than itemAt: only the icon square counts, not the label or the cell
            // margin.
            if (!item.hidden && AppIconHost.adjustRect(getContext(), item.cellBounds).contains(x - xOffset, y - yOffset)) {
                return item;
            }
        }
        return null;
    }

    /** The slot under the point, at most one past the last item; -1 off the grid. */
    public int indexAt(int x, int y, int xOffset, int yOffset) {
        for (int k = 0; k < cellRects.size(); k++) {
            if (cellRects.get(k).contains(x - xOffset, y - yOffset)) {
                // Clamped so that a point over empty cells past the last item gives items.size(),
                // the next free slot; for example, 3 items and a touch on cell 7 give 3.
                return Math.min(k, items.size());
            }
        }
        return -1;
    }

    /**
     * Drops the items of a removed package, from folders too; a folder left empty goes.
     */
    public void onPackageRemoved(String packageName) {
        Iterator<AppIconHost> it = items.iterator();
        while (it.hasNext()) {
            AppIconHost item = it.next();
            if (item.isFolder()) {
                // Removing through the iterators lets items be deleted mid-loop without a
                // ConcurrentModificationException.
                Iterator<AppInfo> children = item.folderInfo.items.iterator();
                while (children.hasNext()) {
                    if (packageName.equals(children.next().packageName)) {
                        children.remove();
                    }
                }
                if (item.folderInfo.items.isEmpty()) {
                    it.remove();
                } else {
                    // A folder that still has apps gets its icon rebuilt and its item repainted.
                    item.folderInfo.icon = item.folderInfo.createIcon(getContext());
                    item.refreshIcon();
                }
            } else if (packageName.equals(item.appInfo.packageName)) {
                it.remove();
            }
        }
        layoutCells(false);
    }

    public void setShakingMode(boolean shaking) {
        this.shaking = shaking;
        invalidate();
    }

    public void tickAnimation() {
        if (shaking) {
            invalidate();
        }
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        invalidate();
    }

    /**
     * Shows every item's label when true; false leaves each label as it is.
     */
    public void showLabels(boolean show) {
        if (show) {
            for (AppIconHost item : items) {
                item.setLabelVisible(true);
            }
        }
    }

    /**
     * Entering animations of the items; a page has none.
     */
    public void applyAnimations() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The tint appears only on the highlighted page, and only in edit mode.
        if (highlighted && shaking) {
            canvas.drawColor(0x14ffffff);
        }
        for (AppIconHost item : items) {
            item.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event is hit-tested at its own point, so ACTION_UP finds the item under the lifted
        // finger.
        AppIconHost item = itemAt((int) event.getX(), (int) event.getY(), 0, 0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = item;
                break;
            case MotionEvent.ACTION_UP:
                // A press held past the long-press timeout is not a tap. No item opens in edit
                // mode, while workspace.isIn3DTouchMode is true, or before a workspace is set.
                boolean shortPress = event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout();
                if (item != null && item == pressed && shortPress && workspace != null
                        && !workspace.isEditing() && !workspace.isIn3DTouchMode()) {
                    open(item);
                }
                pressed = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = null;
                break;
        }
        // Returning true claims the whole gesture, so this view keeps receiving the following
        // events up to ACTION_UP.
        return true;
    }

    /**
     * A tap: a folder opens, an app starts and is recorded as used, a built-in item shows its
     * screen.
     */
    void open(AppIconHost item) {
        Context context = getContext();
        if (item.isFolder()) {
            workspace.openFolder(item);
            return;
        }
        AppInfo info = item.appInfo;
        // Built-in items open their own screens by itemType. A TYPE_BOOST item is the ClockItem
        // that createItem builds for that type.
        if (info.itemType == AppInfo.TYPE_SETTINGS) {
            context.startActivity(new Intent(context, PreferenceActivity.class));
        } else if (info.itemType == AppInfo.TYPE_BOOST) {
            ((ClockItem) item).boost();
        } else if (info.itemType == AppInfo.TYPE_WALLPAPER) {
            context.startActivity(new Intent(context, WallpaperSettingActivity.class));
        } else if (info.itemType == AppInfo.TYPE_EFFECT) {
            context.startActivity(new Intent(context, PersonalizationActivity.class));
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(info.packageName, info.activityName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The use is recorded only after the start succeeds. A missing activity throws
            // ActivityNotFoundException, which is caught, so the tap does nothing.
            try {
                context.startActivity(intent);
                RecentAppRecord.record(context, info);
            } catch (ActivityNotFoundException e) {
            }
        }
    }
}
