/*
 * Computes and caches the pixel sizes the launcher layout uses, in static fields shared across the
 * process. init(Context) must run first: it records the display size, reads some sizes from
 * resources and bitmap drawables, then calls three helpers that derive icon, folder and bottom-bar
 * sizes from the screen width relative to a 720 or 1080 pixel reference. Until init runs, every
 * cached dimension is 0. The getters return these cached values, while the row, column, icon-size
 * and text-size getters also read the user's preferences on each call, so a changed setting takes
 * effect without another init.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.ilauncherhd.R;

public class ScreenDimens
{
	static String tag = ScreenDimens.class.getSimpleName();

	/**
	 * Fallbacks used by the row and column getters when no preference has been stored yet.
	 */
	public static int defaultPageRows = 5;
	public static int defaultPageColumns = 4;
	public static int defaultDockColumns = 4;

	/**
	 * Screen width drives nearly every derived size below; both width and height stay 0 until
	 * init.
	 */
	private static int screenWidth;
	private static int screenHeight;

	private static int dockWidth;
	private static int dockHeight;
	private static int iconWidth;
	private static int iconHeight;

	private static int iconRound;
	private static int folderBgRound;
	private static int folderCornerRadius;

	private static int iconGap;

	private static int searchBarWidth;

	private static int bottomBarHeight;
	private static int baseTextSize;

	private static int labelSpacing;
	private static int labelPadding;
	private static int cellSpacing; // 行距

	private static int labelTextSize;

	// folder position
	private static int folderPageWidth;
	private static int folderPageHeight;
	private static int folderPageBgWidth;
	private static int folderPageBgHeight;
	private static int folderMarginX;
	private static int folderMarginY;
	private static int folderContentWidth;
	private static int folderTabHeight;

	private static int bottomBarPadding;
	/**
	 * Only stored and returned through the setters and getters; no size calculation in this class
	 * uses them.
	 */
	static int pageIndex;
	static int dragOffset;

	/**
	 * Levels stored under the icon-size and label-size preferences; the scaled getters map 0 to 6
	 * onto 70% to 130% of the base size in 10-point steps.
	 */
	public static int sizeSmallest = 0;
	public static int sizeSmall = 1;
	public static int sizeMediumSmall = 2;
	public static int sizeNormal = 3;
	public static int sizeLarge = 4;
	public static int sizeLarger = 5;
	public static int sizeLargest = 6;

	// step of add icon,map coordinates to cells
	private static int step1Width;
	/**
	 * Both widths are the pixel widths of the step_1_bg and step_2_bg drawables, taken in init.
	 */
	private static int step2Width;

	public static int getBottomBarHeight()
	{
		return bottomBarHeight;
	}

	public static int getCellWidth()
	{
		// Splits the width left after four icons into five equal gaps, using a fixed 4 rather than
		// getPageColumns. Example: width 1080 gives iconWidth 165, so (1080 - 660) / 5 = 84.
		return (screenWidth - (iconWidth * 4)) / 5;
	}

	public static int getPageRows()
	{
		// Read from preferences on every call, so it is never cached here.
		return PrefsHelper.getInt(LaucherApplication.getInstance(), LauncherConfig.pageAppRow, defaultPageRows);
	}

	public static int getPageColumns()
	{
		return PrefsHelper.getInt(LaucherApplication.getInstance(), LauncherConfig.pageAppColumn, defaultPageColumns);
	}

	public static int getDockColumns()
	{
		return PrefsHelper.getInt(LaucherApplication.getInstance(), LauncherConfig.dockAppColumn, defaultDockColumns);
	}

	private static void initIconDimensions()
	{
		float baseWidth = 720.0f;

		// Float division gives the ratio to a 720-pixel-wide reference, and each cast truncates.
		// Example: width 1080 gives scale 1.5, so iconWidth 165, dockHeight 270 and baseTextSize
		// 42.
		float scale = (float) screenWidth / baseWidth;

		iconWidth = (int) (110 * scale);
		iconHeight = (int) (110 * scale);

		dockWidth = (int) (924 * scale);
		dockHeight = (int) (180 * scale);

		baseTextSize = (int) (28 * scale);
		labelPadding = (int) (44 * scale);
		labelSpacing = (int) (12 * scale);
		cellSpacing = (int) (18 * scale);

		folderCornerRadius = (int) (65 * scale);

		labelTextSize = (int) (35 * scale);
	}

	private static void initFolderDimensions()
	{
		float baseWidth = 720.0f;

		float scale = (float) screenWidth / baseWidth;

		folderPageBgWidth = (int) (600 * scale);
		folderPageBgHeight = (int) (600 * scale);

		folderMarginX = (int) (40 * scale);
		folderMarginY = (int) (40 * scale);

		folderPageWidth = (int) (560 * scale);
		folderPageHeight = (int) (520 * scale);

		folderContentWidth = (int) (600 * scale);
		folderTabHeight = (int) (120 * scale);
	}

	private static void initBottomDimensions()
	{
		// The bottom bar uses a 1080 reference instead, so on a 1080-wide screen the values equal
		// the literals, such as bottomBarHeight 150; on 720 it is 100.
		float baseWidth = 1080.0f;
		float scale = (float) screenWidth / baseWidth;
		searchBarWidth = (int) (600 * scale);
		bottomBarHeight = (int) (150 * scale);
		bottomBarPadding = (int) (60 * scale);
	}

	public static int getCellSpacing()
	{
		return cellSpacing;
	}

	/**
	 * Same 720 reference as the icon sizes, truncated toward zero. Example: 100 on a 1080-wide
	 * screen returns 150; before init the width is 0 and this returns 0.
	 */
	public static int scaleByScreenWidth(int originValue)
	{
		float baseWidth = 720.0f;

		float scale = (float) screenWidth / baseWidth;

		int scaledValue = (int) (originValue * scale);

		return scaledValue;
	}

	public static void init(Context context)
	{
		// Pixel size of the current display, as the resources report it; the derived sizes below
		// depend on it, so it must be set first.
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		Log.e(tag, "init mScreenWidth=" + screenWidth + ", mScreenHeight=" + screenHeight + ", dpi=" + dpi);

		folderPageWidth = context.getResources().getDimensionPixelSize(R.dimen.folder_page_width);
		folderPageHeight = context.getResources().getDimensionPixelSize(R.dimen.folder_page_height);

		folderPageBgWidth = context.getResources().getDimensionPixelSize(R.dimen.folder_page_bg_width);
		folderPageBgHeight = context.getResources().getDimensionPixelSize(R.dimen.folder_page_bg_height);

		labelTextSize = context.getResources().getInteger(R.integer.boost_percent_text_size);

		// The mask drawable must be a BitmapDrawable for this cast; its bitmap size sets the icon
		// size.
		Bitmap bmp = ((BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.appicon_mask, null)).getBitmap();
		iconWidth = bmp.getWidth();
		iconHeight = bmp.getHeight();

		bmp = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.step_1_bg)).getBitmap();
		step1Width = bmp.getWidth();
		bmp = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.step_2_bg)).getBitmap();
		step2Width = bmp.getWidth();

		iconRound = context.getResources().getInteger(R.integer.icon_round);
		folderBgRound = context.getResources().getInteger(R.integer.folder_bg_round);

		// Integer division, so 1080 pixels gives a gap of 15.
		iconGap = context.getResources().getDisplayMetrics().widthPixels / 70;

		// These helpers run last, so the values they assign, including icon size, folder page
		// sizes and label text size, replace those read from resources above.
		initIconDimensions();
		initFolderDimensions();
		initBottomDimensions();
	}

	public static int getDockHeight()
	{
		return dockHeight;
	}

	public static int getStep1Width()
	{
		return step1Width;
	}

	public static int getStep2Width()
	{
		return step2Width;
	}

	public static int getFolderPageBgWidth()
	{
		return folderPageBgWidth;
	}

	public static int getFolderPageBgHeight()
	{
		return folderPageBgHeight;
	}

	public static int getFolderMarginX()
	{
		return folderMarginX;
	}

	public static int getFolderPageWidth()
	{
		return folderPageWidth;
	}

	public static int getFolderPageHeight()
	{
		return folderPageHeight;
	}

	public static int getLabelSpacing()
	{
		return labelSpacing;
	}

	public static void setPageIndex(int pageIndex)
	{
		ScreenDimens.pageIndex = pageIndex;
	}

	public static void setDragOffset(int dragOffset)
	{
		ScreenDimens.dragOffset = dragOffset;
	}

	public static int getLabelPadding()
	{
		return labelPadding;
	}

	public static int getScaledTextSize()
	{
		Context cxt = LaucherApplication.getInstance();

		int textSize = baseTextSize;
		// Multiplying before dividing keeps integer precision. Example: baseTextSize 42 at level
		// sizeSmall (1) gives 42 * 80 / 100 = 33; a level outside 0 to 6 leaves 42.
		int textSizeSetting = PrefsHelper.getInt(cxt, LauncherConfig.labelSize, sizeNormal);
		if (textSizeSetting == sizeNormal)
		{
			textSize = baseTextSize;
		}
		else if (textSizeSetting == sizeMediumSmall)
		{
			textSize = baseTextSize * 90 / 100;
		}
		else if (textSizeSetting == sizeSmall)
		{
			textSize = baseTextSize * 80 / 100;
		}
		else if (textSizeSetting == sizeSmallest)
		{
			textSize = baseTextSize * 70 / 100;
		}
		else if (textSizeSetting == sizeLarge)
		{
			textSize = baseTextSize * 110 / 100;
		}
		else if (textSizeSetting == sizeLarger)
		{
			textSize = baseTextSize * 120 / 100;
		}
		else if (textSizeSetting == sizeLargest)
		{
			textSize = baseTextSize * 130 / 100;
		}

		return textSize;
	}

	public static int getFolderContentWidth()
	{
		return folderContentWidth;
	}

	public static int getFolderTabHeight()
	{
		return folderTabHeight;
	}

	public static int getFolderCornerRadius()
	{
		return folderCornerRadius;
	}

	public static int getScaledIconWidth()
	{
		int newIconWidth = 0;
		Context cxt = LaucherApplication.getInstance();

		newIconWidth = iconWidth;
		// Same mapping as the text size, applied to the icon width. Example: 165 at level
		// sizeLarger (5) gives 198.
		int iconSizeSetting = PrefsHelper.getInt(cxt, LauncherConfig.iconSize, sizeNormal);
		if (iconSizeSetting == sizeNormal)
		{
			newIconWidth = iconWidth;
		}
		else if (iconSizeSetting == sizeMediumSmall)
		{
			newIconWidth = iconWidth * 90 / 100;
		}
		else if (iconSizeSetting == sizeSmall)
		{
			newIconWidth = iconWidth * 80 / 100;
		}
		else if (iconSizeSetting == sizeSmallest)
		{
			newIconWidth = iconWidth * 70 / 100;
		}
		else if (iconSizeSetting == sizeLarge)
		{
			newIconWidth = iconWidth * 110 / 100;
		}
		else if (iconSizeSetting == sizeLarger)
		{
			newIconWidth = iconWidth * 120 / 100;
		}
		else if (iconSizeSetting == sizeLargest)
		{
			newIconWidth = iconWidth * 130 / 100;
		}

		return newIconWidth;
	}

	public static int getScaledIconHeight()
	{
		int newIconHeight = 0;
		Context cxt = LaucherApplication.getInstance();

		newIconHeight = iconHeight;
		// Reads the same icon-size preference as the width getter, so width and height always
		// scale by the same percentage.
		int iconSizeSetting = PrefsHelper.getInt(cxt, LauncherConfig.iconSize, sizeNormal);
		if (iconSizeSetting == sizeNormal)
		{
			newIconHeight = iconHeight;
		}
		else if (iconSizeSetting == sizeMediumSmall)
		{
			newIconHeight = iconHeight * 90 / 100;
		}
		else if (iconSizeSetting == sizeSmall)
		{
			newIconHeight = iconHeight * 80 / 100;
		}
		else if (iconSizeSetting == sizeSmallest)
		{
			newIconHeight = iconHeight * 70 / 100;
		}
		else if (iconSizeSetting == sizeLarge)
		{
			newIconHeight = iconHeight * 110 / 100;
		}
		else if (iconSizeSetting == sizeLarger)
		{
			newIconHeight = iconHeight * 120 / 100;
		}
		else if (iconSizeSetting == sizeLargest)
		{
			newIconHeight = iconHeight * 130 / 100;
		}

		return newIconHeight;
	}

	public static int getIconRound()
	{
		return iconRound;
	}

	public static int getFolderBgRound()
	{
		return folderBgRound;
	}

	public static int getIconGap()
	{
		return iconGap;
	}

	public static int getLabelTextSize()
	{
		return labelTextSize;
	}

	public static int getScreenWidth()
	{
		return screenWidth;
	}

	public static int getScreenHeight()
	{
		return screenHeight;
	}

	public static int getPageIndex()
	{
		return pageIndex;
	}

	public static int getDragOffset()
	{
		return dragOffset;
	}

	public static int getSearchBarWidth()
	{
		return searchBarWidth;
	}
}
