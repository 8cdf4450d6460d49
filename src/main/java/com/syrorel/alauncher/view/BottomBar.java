/*
 * Lays out the dock's icons as a centred row of cells and shows or hides their labels per the
 * dockLabelShow preference. layoutCells, indexAt and getVacantRect share one centring formula: a
 * base width per column, fuzzWidth, is taken from the view width, and the group of n cells is
 * centred with it. Cells start at topOffset, which is set to the scaled text size the first time
 * an item is added or placed. An insertIndex of 0 or more marks a pending drop, which adds a gap
 * cell to the layout and sets the slot used by getInsertablePosition and getVacantRect.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncherhd.R;

public class BottomBar extends DockBase {

	public BottomBar(Context context) {
		super(context);
		// The preference is read in each constructor; refreshLabelSetting reads it again later.
		showLabels = PrefsHelper.getBoolean(getContext(), LauncherConfig.dockLabelShow, false);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		showLabels = PrefsHelper.getBoolean(getContext(), LauncherConfig.dockLabelShow, false);
	}

	public BottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		showLabels = PrefsHelper.getBoolean(getContext(), LauncherConfig.dockLabelShow, false);
	}

	@Override
	public int indexAt(int x, int y, int xOffset, int yOffset) {
		x -= xOffset;
		y -= yOffset;
		int itemCount = items.size();
		int leftPos;
		// With width 1000, 5 columns and spacing 20, fuzzWidth is (1000 - 100) / 6 = 150; for 3
		// items leftPos is (1000 - (450 + 60)) / 2 = 245.
		int fuzzWidth = (getWidth() - (cellSpacing * columns)) / (columns + 1);
		leftPos = (getWidth() - (fuzzWidth * itemCount + cellSpacing * itemCount)) / 2;
		for (int k = 0; k < itemCount; k++) {
			Rect c = new Rect();
			// r is the row and ncol the column within it, so with 5 columns item 7 sits in row 1,
			// column 2.
			int r = k / columns;
			int ncol = k - r * columns;
			c.left = leftPos + ncol * cellWidth;
			c.right = c.left + cellWidth;
			c.top = r * cellHeight + topOffset;
			c.bottom = c.top + cellHeight;
			Rect cNew = AppIconHost.adjustRect(getContext(), c);
			if (x < cNew.left && y > cNew.top && y < cNew.bottom) {
				return k;
			}
		}
		// not before any item: append at the end if there is room
		if (itemCount < maxItems)
			return itemCount;
		return -1;
	}


	boolean showLabels = false;

	@Override
	public AppIconHost addItem(AppInfo desc) {
		AppIconHost icon = super.addItem(desc);
		if (icon != null) {
			if (showLabels)
				icon.setLabelVisible(true);
			else
				icon.setLabelVisible(false);
		}

		// Room for the label above the icons is reserved only once, while topOffset is still 0.
		if (topOffset == 0)
			topOffset = ScreenDimens.getScaledTextSize();
		return icon;
	}

	@Override
	public AppIconHost insertItem(AppIconHost item1) {
		AppIconHost icon = super.insertItem(item1);
		if (icon != null) {
			if (showLabels)
				icon.setLabelVisible(true);
			else
				icon.setLabelVisible(false);
		}
		return icon;
	}

	@Override
	public void applyAnimations() {
		// Row size - 1 of each table holds one animation per item for that item count; the tables
		// have rows for 1 to 5 items, and an empty list runs no iterations.
		int size = items.size() - 1;
		for (int k = 0; k < items.size(); k++) {
			items.get(k).setAnimations(enterAnims[size][k], scaleOutAnims[size][k]);
		}
	}

	/*
	 * Animation sets for enter-scaleIn-scaleOut of icons
	 */

	private static int[][] enterAnims = {
			{ R.anim.anim_transition_dockbar_app_enter_1_0 },
			{ R.anim.anim_transition_dockbar_app_enter_2_0, R.anim.anim_transition_dockbar_app_enter_2_1 },
			{ R.anim.anim_transition_dockbar_app_enter_3_0, R.anim.anim_transition_dockbar_app_enter_3_1, R.anim.anim_transition_dockbar_app_enter_3_2 },
			{ R.anim.anim_transition_dockbar_app_enter_4_0, R.anim.anim_transition_dockbar_app_enter_4_1, R.anim.anim_transition_dockbar_app_enter_4_2,
					R.anim.anim_transition_dockbar_app_enter_4_3 },
			{ R.anim.anim_transition_dockbar_app_enter_5_0, R.anim.anim_transition_dockbar_app_enter_5_1, R.anim.anim_transition_dockbar_app_enter_5_2,
					R.anim.anim_transition_dockbar_app_enter_5_3, R.anim.anim_transition_dockbar_app_enter_5_4 } };

	private static int[][] scaleOutAnims = {
			{ R.anim.anim_transition_dockbar_scale_out_1_0 },
			{ R.anim.anim_transition_dockbar_scale_out_2_0, R.anim.anim_transition_dockbar_scale_out_2_1 },
			{ R.anim.anim_transition_dockbar_scale_out_3_0, R.anim.anim_transition_dockbar_scale_out_3_1, R.anim.anim_transition_dockbar_scale_out_3_2 },
			{ R.anim.anim_transition_dockbar_scale_out_4_0, R.anim.anim_transition_dockbar_scale_out_4_1, R.anim.anim_transition_dockbar_scale_out_4_2,
					R.anim.anim_transition_dockbar_scale_out_4_3 },
			{ R.anim.anim_transition_dockbar_scale_out_5_0, R.anim.anim_transition_dockbar_scale_out_5_1, R.anim.anim_transition_dockbar_scale_out_5_2,
					R.anim.anim_transition_dockbar_scale_out_5_3, R.anim.anim_transition_dockbar_scale_out_5_4 } };

	private static int[][] scaleInAnims = {
			{ R.anim.anim_transition_dockbar_scale_in_1_0 },
			{ R.anim.anim_transition_dockbar_scale_in_2_0, R.anim.anim_transition_dockbar_scale_in_2_1 },
			{ R.anim.anim_transition_dockbar_scale_in_3_0, R.anim.anim_transition_dockbar_scale_in_3_1, R.anim.anim_transition_dockbar_scale_in_3_2 },
			{ R.anim.anim_transition_dockbar_scale_in_4_0, R.anim.anim_transition_dockbar_scale_in_4_1, R.anim.anim_transition_dockbar_scale_in_4_2,
					R.anim.anim_transition_dockbar_scale_in_4_3 },
			{ R.anim.anim_transition_dockbar_scale_in_5_0, R.anim.anim_transition_dockbar_scale_in_5_1, R.anim.anim_transition_dockbar_scale_in_5_2,
					R.anim.anim_transition_dockbar_scale_in_5_3, R.anim.anim_transition_dockbar_scale_in_5_4 } };

	@Override
	public void placeItem(AppIconHost icon, int i) {
		super.placeItem(icon, i);
		if (showLabels)
			icon.setLabelVisible(true);
		else
			icon.setLabelVisible(false);
		if (topOffset == 0)
			topOffset = ScreenDimens.getScaledTextSize();

	}

	@Override
	public void layoutCells(boolean init) {
		int itemCount = items.size();
		// A pending drop with space left adds one gap cell, so 3 items and an insert become 4
		// centred cells.
		if (insertIndex >= 0 && items.size() < maxItems)
			itemCount++;

		int leftPos;
		int fuzzWidth = (getWidth() - (cellSpacing * columns)) / (columns + 1);
		leftPos = (getWidth() - (fuzzWidth * itemCount + cellSpacing * itemCount)) / 2;

		// Cell rects are rebuilt from scratch before the base class uses them.
		cellRects.clear();
		for (int k = 0; k < itemCount; k++) {
			Rect c = new Rect();
			int r = k / columns;
			int ncol = k - r * columns;
			c.left = leftPos + ncol * cellWidth;
			c.right = c.left + cellWidth;
			c.top = r * cellHeight + topOffset;
			c.bottom = c.top + cellHeight;
			cellRects.add(c);
		}

		super.layoutCells(init);
	}

	/**
	 * Only when the preference has changed is every current icon updated; new icons pick the
	 * setting up in addItem, insertItem and placeItem.
	 */
	public void refreshLabelSetting() {
		boolean newShowLabels = PrefsHelper.getBoolean(getContext(), LauncherConfig.dockLabelShow, false);
		if (!(showLabels == newShowLabels)) {
			showLabels = newShowLabels;
			for (int k = 0; k < items.size(); k++) {
				AppIconHost icon = items.get(k);
				if (showLabels)
					icon.setLabelVisible(true);
				else
					icon.setLabelVisible(false);
			}
		}
	}

	@Override
	public int getInsertablePosition() {
		// A pending index inside the current items is used as is; otherwise the slot is the end of
		// the row, or -1 when the dock is full.
		if (insertIndex != -1 && insertIndex < items.size()) {
			return insertIndex;
		} else {
			int max = items.size();
			// The max != 0 test means a dock with maxItems 0 still returns 0 rather than -1.
			if (max == maxItems && max != 0)
				return -1;
			else {
				return items.size();
			}
		}
	}

	@Override
	public Rect getVacantRect() {
		// The row is laid out as if one more item were present, capped at maxItems, so 2 items
		// with room give 3 cells, and with no pending index the vacant slot is index 2.
		int maxItems = items.size() + 1;
		if (maxItems > this.maxItems)
			maxItems = this.maxItems;
		int neededPos = insertIndex;
		if (neededPos == -1)
			neededPos = maxItems - 1;
		int xOffset, yOffset;

		int leftPos;
		int cols = this.columns;
		int fuzzWidth = (getWidth() - (cellSpacing * cols)) / (cols + 1);
		leftPos = (getWidth() - (fuzzWidth * maxItems + cellSpacing * maxItems)) / 2;
		Rect rect = new Rect();
		int k = neededPos;

		int r = k / cols;
		int ncol = k - r * cols;
		rect.left = leftPos + ncol * cellWidth;
		rect.right = rect.left + cellWidth;
		rect.top = r * cellHeight + topOffset;
		rect.bottom = rect.top + cellHeight;

		// Adding the view's left and top moves the rect into the parent's coordinates.
		xOffset = getLeft();
		yOffset = getTop();
		rect.left += xOffset;
		rect.right += xOffset;
		rect.top += yOffset;
		rect.bottom += yOffset;
		return rect;
	}
}
