/*
 * Builds an open folder from four stacked children: a full-size background image, a translucent
 * rounded panel, a title just above the panel, and a PageContainer of DockBase pages centred on
 * the panel. setFolderInfo or bindItem fills the pages, and getFolderInfo reads the apps back in
 * their current order. The hit tests and rects shift between the layer's coordinates and the page
 * container's by the container's left and top. The open and close animations scale the panel,
 * title and pages about one point while the background fades.
 */
package com.syrorel.alauncher.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.FolderInfo;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;

/**
 * An open folder over the blurred home screen: its title and its apps on pages of
 * FolderInfo.PAGE_SIZE on a panel. It takes and gives points in workspace coordinates, and the
 * rects it gives are above topOffset, as the workspace adds the status bar to them.
 */
public class FolderLayer extends FrameLayout {

    public interface FolderAnimationListener {
        void onAnimationEnd();
    }

    public PageContainer pageContainer;

    private final BackgroundImageView background;
    private final View panel;
    private final TextView titleView;
    private WorkSpace workspace;
    private FolderInfo folderInfo;
    private int topOffset;
    /**
     * The open or close animation; reset to null when it ends, so isAnimating is false between
     * animations.
     */
    private ValueAnimator animator;

    public FolderLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Added first so it is drawn beneath the panel, title and pages.
        background = new BackgroundImageView(context);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The pages sit on the panel as a direct child, so their position is a workspace position.
        panel = new View(context);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0x66ffffff);
        panelBg.setCornerRadius(ScreenDimens.getFolderCornerRadius());
        panel.setBackground(panelBg);
        addView(panel, new LayoutParams(ScreenDimens.getFolderPageBgWidth(), ScreenDimens.getFolderPageBgHeight(), Gravity.CENTER));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenDimens.getFolderTabHeight(), Gravity.CENTER);
        // With centre gravity, the bottom margin lifts the title by half the panel plus half its
        // own height, so its bottom edge lies on the panel's top edge: for a 600 px panel and an
        // 80 px tab, the title spans 380 to 300 px above the centre, where the panel begins.
        titleParams.bottomMargin = ScreenDimens.getFolderPageBgHeight() / 2 + ScreenDimens.getFolderTabHeight() / 2;
        addView(titleView, titleParams);
        pageContainer = new PageContainer(context);
        addView(pageContainer, new LayoutParams(ScreenDimens.getFolderPageWidth(), ScreenDimens.getFolderPageHeight(), Gravity.CENTER));
    }

    public void setWorkspace(WorkSpace workspace) {
        this.workspace = workspace;
        pageContainer.setWorkspace(workspace);
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    public void setBackgroundImage(Bitmap bitmap) {
        background.setImageBitmap(bitmap);
    }

    /**
     * Shows the folder's apps, with an empty page after a full one for a drop.
     */
    public void setFolderInfo(FolderInfo info) {
        folderInfo = info;
        titleView.setText(info.title);
        pageContainer.removeAllPages();
        // One more page than the number of full pages, so a full last page is followed by an empty
        // one: exactly PAGE_SIZE apps give two pages, and no apps give one empty page.
        int pageCount = info.items.size() / FolderInfo.PAGE_SIZE + 1;
        for (int p = 0; p < pageCount; p++) {
            DockBase page = new DockBase(getContext());
            page.folder = info;
            page.setGridSize(3, FolderInfo.PAGE_SIZE / 3);
            page.setPageIndex(p);
            page.setWorkspace(workspace);
            pageContainer.addPage(page);
        }
        for (int i = 0; i < info.items.size(); i++) {
            // App i goes on page i / PAGE_SIZE, after the items that page already holds, so the
            // folder's order is kept.
            DockBase page = pageContainer.getPage(i / FolderInfo.PAGE_SIZE);
            page.placeItem(page.createItem(info.items.get(i)), page.getItemCount());
        }
        pageContainer.refreshPages();
    }

    /**
     * Opens a single app as a new folder that holds it.
     */
    public void bindItem(AppIconHost item) {
        FolderInfo info = new FolderInfo();
        info.title = getResources().getString(R.string.default_folder_name);
        info.addItem(item.getAppInfo());
        setFolderInfo(info);
    }

    /**
     * The folder with its apps in their present order.
     */
    public FolderInfo getFolderInfo() {
        ArrayList<AppInfo> items = new ArrayList<AppInfo>();
        for (AppIconHost item : pageContainer.getItemList()) {
            items.add(item.getAppInfo());
        }
        // Replaces the items of the held FolderInfo, so the same object comes back in the order
        // shown on the pages; setFolderInfo or bindItem must have run first.
        folderInfo.items = items;
        return folderInfo;
    }

    public int getItemCount() {
        return pageContainer.getItemList().size();
    }

    public DockBase getFocusPage() {
        return pageContainer.getFocusPage();
    }

    public Rect getVacantRect() {
        Rect rect = pageContainer.getVacantRect();
        // Converts from the page container's coordinates to the layer's by its left and top, then
        // moves up by topOffset, which the workspace adds back.
        rect.offset(pageContainer.getLeft(), pageContainer.getTop() - topOffset);
        return rect;
    }

    public AppIconHost itemAt(int x, int y, int xOffset, int yOffset) {
        // Adds the page container's left and top to the caller's offsets so the focused page can
        // test the point in its own position.
        return pageContainer.itemAt(x, y, xOffset + pageContainer.getLeft(), yOffset + pageContainer.getTop());
    }

    public int indexAt(int x, int y, int xOffset, int yOffset) {
        return pageContainer.indexAt(x, y, xOffset + pageContainer.getLeft(), yOffset + pageContainer.getTop());
    }

    /**
     * True for a point on the dimmed area around the folder's panel.
     */
    public boolean isInsideFolder(int x, int y) {
        Rect rect = new Rect();
        // The panel's hit rect is in this layer's coordinates, the same ones x and y use.
        panel.getHitRect(rect);
        return !rect.contains(x, y);
    }

    /**
     * The busy check of a touch down: true while the folder's pages are still scrolling.
     */
    public boolean isIdle() {
        // isAtEdge is true while a scroll runs or the pages rest between two stops.
        return pageContainer.isAtEdge();
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * Clears the background, which fades in as the folder opens.
     */
    public void animateClearBg() {
        background.setAlpha(0f);
    }

    public void animateOpen(boolean animate, int x, int y, FolderAnimationListener listener) {
        setVisibility(VISIBLE);
        animatePanel(0f, 1f, animate, x, y, listener);
    }

    public void animateClose(boolean animate, int x, int y, FolderAnimationListener listener) {
        animatePanel(1f, 0f, animate, x, y, listener);
    }

    /**
     * Grows or shrinks the folder about the point it opens from, fading the background.
     */
    private void animatePanel(float from, float to, boolean animate, final int x, final int y, final FolderAnimationListener listener) {
        // The background is left out, so it fades but does not scale.
        final View[] content = {panel, titleView, pageContainer};
        for (View view : content) {
            // Pivots are relative to each view, so subtracting its left and top makes all three
            // views grow from the same point x, y of the layer.
            view.setPivotX(x - view.getLeft());
            view.setPivotY(y - view.getTop());
        }
        // Without animation the duration is 0, but the end scale and alpha are still set and the
        // listener still runs.
        animator = ValueAnimator.ofFloat(from, to).setDuration(animate ? 250 : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                for (View view : content) {
                    view.setScaleX(f);
                    view.setScaleY(f);
                }
                background.setAlpha(f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                listener.onAnimationEnd();
            }
        });
        animator.start();
    }

    public void setShakingMode(boolean shaking) {
        pageContainer.setShakingMode(shaking);
    }

    public void tickAnimation() {
        pageContainer.tickAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, so none reach the home screen beneath the open folder.
        return true;
    }
}
