/*
 * Shows a full-screen overlay that pops a rounded action menu next to a chosen app icon, over a
 * background image that fades in and out. showLayer records the icon, loads its menu items and
 * starts a handler loop that raises the background alpha in steps of 15 every 5 ms; at full
 * opacity showMenu builds the menu views and zooms them out of the icon centre. hideLayer plays
 * the reverse zoom, after which the handler fades the background down, removes every child above
 * index 0, turns 3D-touch mode off on the workspace, calls onHidden and drops the bitmap. The
 * inAnimate flag is shared by these paths, and showLayer and hideLayer return early while it is
 * set. onFinishInflate must have run before showLayer because it is the only place the background
 * view is created.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrorel.alauncher.activity.HintActivity;
import com.syrorel.alauncher.model.ThemeManager;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncher.MenuAction;
import com.syrorel.ilauncher.MenuItemLoader;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.Logger;

import java.util.ArrayList;

public class Touch3DLayer extends RelativeLayout {
    private final String type;
    private BackgroundImageView backgroundView;
    /**
     * Fade counter from 0 to 255, divided by 255 to get the background view's alpha; moved by
     * alphaStep on each handler tick.
     */
    private int alpha;
    /**
     * Replaced by the loader result in showTouch; showMenu adds one clickable row per entry, in
     * list order.
     */
    private ArrayList<MenuAction> menuItems;
    private String title;
    private boolean showTitle;
    /**
     * Reset to false in showTouch; when true, showMenu uses the theme's highlight colours and
     * draws row icons at two thirds of the bar height instead of one third.
     */
    private boolean highlighted;
    /**
     * Menu container built by showMenu; it sits above the background child, so the removeViews
     * call at the end of the fade-out discards it.
     */
    private LinearLayout menuLayer;
    /**
     * Listener passed to hideLayer; the handler calls onShown when a menu finishes opening and
     * onHidden after the fade-out and reset.
     */
    MenuListener hideCallback;
    /**
     * A new AppIconHost built from the shown host; its icon rect drives menu placement, the zoom
     * origin and the icon redrawn in dispatchDraw.
     */
    private AppIconHost selectedItem;
    /**
     * The host exactly as passed to showLayer, handed to MenuItemLoader to choose the menu
     * entries.
     */
    private AppIconHost pendingItem;
    /**
     * When true, dispatchDraw paints the selected icon over all children so it stays visible above
     * the overlay.
     */
    private boolean itemCellVisible;
    private DrawFilter drawFilter;
    /**
     * True while a fade or zoom is running; it is set by the show fade loop and by the start of
     * the hide zoom, and cleared when the open zoom ends or the fade-out completes.
     */
    boolean inAnimate;
    private WorkspaceCallback workspace;
    /**
     * Message ids for the handler: fade in, open notification plus hint, final reset, and fade
     * out.
     */
    private final int msgShow;
    private final int msgHint;
    private final int msgReset;
    private final int msgHide;
    /**
     * 255 is 17 × 15, so the fade counter lands exactly on 255 going up and on 0 going down.
     */
    private final int alphaStep;
    /**
     * Drives the fades as a self-rescheduling loop; every constructor installs an identical
     * handler.
     */
    private Handler handler;

    public Touch3DLayer(Context context) {
        super(context);
        this.type = "package";
        this.alpha = 0;
        this.menuItems = new ArrayList<>();
        this.title = null;
        this.showTitle = true;
        this.highlighted = false;
        this.msgShow = 1;
        this.msgHint = 2;
        this.msgReset = 3;
        this.msgHide = 20;
        this.alphaStep = 15;
        // Created without an explicit looper, so it binds to the looper of the thread running the
        // constructor, and all fade steps run there.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Fade in: 0, 15, … 240 are applied one tick at a time; the tick that sees 255
                // sets full opacity and builds the menu, so the full fade takes at least about 18
                // ticks of 5 ms.
                if (msg.what == msgShow) {
                    if (Touch3DLayer.this.alpha < 255) {
                        Touch3DLayer.this.inAnimate = true;
                        float alp = Touch3DLayer.this.alpha / 255.0F;
                        Touch3DLayer.this.backgroundView.setAlpha(alp);
                        Touch3DLayer.this.alpha += alphaStep;
                        Touch3DLayer.this.handler.sendEmptyMessageDelayed(msgShow, 5L);
                    } else {
                        Touch3DLayer.this.backgroundView.setAlpha(1.0F);
                        Touch3DLayer.this.showMenu();
                    }
                } else if (msg.what == msgHide) {
                    // Fade out mirrors fade in, stepping from 255 down to 0 before the cleanup
                    // branch runs.
                    if (Touch3DLayer.this.alpha > 0) {
                        float alphaF = Touch3DLayer.this.alpha / 255.0F;
                        Touch3DLayer.this.backgroundView.setAlpha(alphaF);
                        Touch3DLayer.this.alpha -= alphaStep;
                        Touch3DLayer.this.handler.sendEmptyMessageDelayed(msgHide, 5L);
                    } else {
                        // Cleanup order: hide the layer, zero the alpha, stop any leftover menu
                        // animation, then drop the menu views.
                        Touch3DLayer.this.setVisibility(GONE);
                        Touch3DLayer.this.backgroundView.setAlpha(0.0F);
                        Touch3DLayer.this.alpha = 0;
                        if (Touch3DLayer.this.menuLayer != null) {
                            Touch3DLayer.this.menuLayer.clearAnimation();
                        }

                        // Keeps child 0, the background view added by initBackgroundView, and
                        // removes everything added after it.
                        Touch3DLayer.this.removeViews(1, Touch3DLayer.this.getChildCount() - 1);
                        Touch3DLayer.this.inAnimate = false;
                        Log.e("Touch3DLayer", "MSG_CHANGE_VERSER_ALPHA  alpha<=0  mInAnimate = false");
                        // The reset step is posted as its own message rather than run inline, so
                        // it follows the fade's final tick.
                        Touch3DLayer.this.handler.sendEmptyMessage(msgReset);
                    }
                } else if (msg.what == msgHint) {
                    // Sent when the open zoom ends; the hint screen is launched 500 ms after the
                    // listener is told.
                    if (Touch3DLayer.this.hideCallback != null) {
                        Touch3DLayer.this.hideCallback.onShown();
                    }

                    Touch3DLayer.this.handler.postDelayed(new Runnable() {
                        public void run() {
                            HintActivity.startHint(Touch3DLayer.this.getContext(), "key_show_3d_touch_hint_1", 50, false);
                        }
                    }, 500L);
                } else if (msg.what == msgReset) {
                    // Requires setWorkspace to have been called; a null workspace fails here at
                    // the end of every hide.
                    Touch3DLayer.this.workspace.setIn3DTouchMode(false);
                    if (Touch3DLayer.this.hideCallback != null) {
                        Touch3DLayer.this.hideCallback.onHidden();
                    }

                    // Drops the background bitmap reference once the layer is gone.
                    Touch3DLayer.this.setBackgroundImage(null);
                }

            }
        };
    }

    /**
     * Same field setup and handler as the single-argument constructor; the background view is
     * still left for onFinishInflate.
     */
    public Touch3DLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.type = "package";
        this.alpha = 0;
        this.menuItems = new ArrayList<>();
        this.title = null;
        this.showTitle = true;
        this.highlighted = false;
        this.msgShow = 1;
        this.msgHint = 2;
        this.msgReset = 3;
        this.msgHide = 20;
        this.alphaStep = 15;
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == msgShow) {
                    if (Touch3DLayer.this.alpha < 255) {
                        Touch3DLayer.this.inAnimate = true;
                        float alp = Touch3DLayer.this.alpha / 255.0F;
                        Touch3DLayer.this.backgroundView.setAlpha(alp);
                        Touch3DLayer.this.alpha += alphaStep;
                        Touch3DLayer.this.handler.sendEmptyMessageDelayed(msgShow, 5L);
                    } else {
                        Touch3DLayer.this.backgroundView.setAlpha(1.0F);
                        Touch3DLayer.this.showMenu();
                    }
                } else if (msg.what == msgHide) {
                    if (Touch3DLayer.this.alpha > 0) {
                        float alphaF = Touch3DLayer.this.alpha / 255.0F;
                        Touch3DLayer.this.backgroundView.setAlpha(alphaF);
                        Touch3DLayer.this.alpha -= alphaStep;
                        Touch3DLayer.this.handler.sendEmptyMessageDelayed(msgHide, 5L);
                    } else {
                        Touch3DLayer.this.setVisibility(GONE);
                        Touch3DLayer.this.backgroundView.setAlpha(0.0F);
                        Touch3DLayer.this.alpha = 0;
                        if (Touch3DLayer.this.menuLayer != null) {
                            Touch3DLayer.this.menuLayer.clearAnimation();
                        }

                        Touch3DLayer.this.removeViews(1, Touch3DLayer.this.getChildCount() - 1);
                        Touch3DLayer.this.inAnimate = false;
                        Log.e("Touch3DLayer", "MSG_CHANGE_VERSER_ALPHA  alpha<=0  mInAnimate = false");
                        Touch3DLayer.this.handler.sendEmptyMessage(msgReset);
                    }
                } else if (msg.what == msgHint) {
                    if (Touch3DLayer.this.hideCallback != null) {
                        Touch3DLayer.this.hideCallback.onShown();
                    }

                    Touch3DLayer.this.handler.postDelayed(new Runnable() {
                        public void run() {
                            HintActivity.startHint(Touch3DLayer.this.getContext(), "key_show_3d_touch_hint_1", 50, false);
                        }
                    }, 500L);
                } else if (msg.what == msgReset) {
                    Touch3DLayer.this.workspace.setIn3DTouchMode(false);
                    if (Touch3DLayer.this.hideCallback != null) {
                        Touch3DLayer.this.hideCallback.onHidden();
                    }

                    Touch3DLayer.this.setBackgroundImage(null);
                }

            }
        };
    }

    /**
     * Same field setup and handler as the other constructors, with a default style applied.
     */
    public Touch3DLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.type = "package";
        this.alpha = 0;
        this.menuItems = new ArrayList<>();
        this.title = null;
        this.showTitle = true;
        this.highlighted = false;
        this.msgShow = 1;
        this.msgHint = 2;
        this.msgReset = 3;
        this.msgHide = 20;
        this.alphaStep = 15;
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == msgShow) {
                    if (Touch3DLayer.this.alpha < 255) {
                        Touch3DLayer.this.inAnimate = true;
                        float alp = Touch3DLayer.this.alpha / 255.0F;
                        Touch3DLayer.this.backgroundView.setAlpha(alp);
                        Touch3DLayer.this.alpha += alphaStep;
                        Touch3DLayer.this.handler.sendEmptyMessageDelayed(msgShow, 5L);
                    } else {
                        Touch3DLayer.this.backgroundView.setAlpha(1.0F);
                        Touch3DLayer.this.showMenu();
                    }
                } else if (msg.what == msgHide) {
                    if (Touch3DLayer.this.alpha > 0) {
                        float alphaF = Touch3DLayer.this.alpha / 255.0F;
                        Touch3DLayer.this.backgroundView.setAlpha(alphaF);
                        Touch3DLayer.this.alpha -= alphaStep;
                        Touch3DLayer.this.handler.sendEmptyMessageDelayed(msgHide, 5L);
                    } else {
                        Touch3DLayer.this.setVisibility(GONE);
                        Touch3DLayer.this.backgroundView.setAlpha(0.0F);
                        Touch3DLayer.this.alpha = 0;
                        if (Touch3DLayer.this.menuLayer != null) {
                            Touch3DLayer.this.menuLayer.clearAnimation();
                        }

                        Touch3DLayer.this.removeViews(1, Touch3DLayer.this.getChildCount() - 1);
                        Touch3DLayer.this.inAnimate = false;
                        Log.e("Touch3DLayer", "MSG_CHANGE_VERSER_ALPHA  alpha<=0  mInAnimate = false");
                        Touch3DLayer.this.handler.sendEmptyMessage(msgReset);
                    }
                } else if (msg.what == msgHint) {
                    if (Touch3DLayer.this.hideCallback != null) {
                        Touch3DLayer.this.hideCallback.onShown();
                    }

                    Touch3DLayer.this.handler.postDelayed(new Runnable() {
                        public void run() {
                            HintActivity.startHint(Touch3DLayer.this.getContext(), "key_show_3d_touch_hint_1", 50, false);
                        }
                    }, 500L);
                } else if (msg.what == msgReset) {
                    Touch3DLayer.this.workspace.setIn3DTouchMode(false);
                    if (Touch3DLayer.this.hideCallback != null) {
                        Touch3DLayer.this.hideCallback.onHidden();
                    }

                    Touch3DLayer.this.setBackgroundImage(null);
                }

            }
        };
    }

    /**
     * Builds the open (action 0) or close (any other value) animation for the menu: scaling about
     * the view's top-left while translating between its margins and the icon centre. Example: icon
     * left 100 and scaled icon width 120 give x = 160; with left = 310, delX = -150, so opening
     * starts 150 px left of the menu's origin, at the icon centre.
     */
    private AnimationSet createZoomAnimation(float left, float top, int action) {
        AnimationSet set = new AnimationSet(true);
        Animation zoom;
        if (action == 0) {
            zoom = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F);
        } else {
            zoom = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F);
        }

        zoom.setDuration(200L);
        set.addAnimation(zoom);
        float x;
        float y;
        // Fill-after keeps the final frame, so a closing menu stays shrunk to nothing until the
        // fade-out removes it.
        set.setFillAfter(true);
        x = this.selectedItem.getIconRect().left + ScreenDimens.getScaledIconWidth() / 2;
        y = this.selectedItem.getIconRect().top + ScreenDimens.getScaledIconHeight() / 2;
        float delX = x - left;
        float delY = y - top;
        Animation trans;
        if (action == 0) {
            trans = new TranslateAnimation(delX, 0.0F, delY, 0.0F);
        } else {
            trans = new TranslateAnimation(0.0F, delX, 0.0F, delY);
        }

        trans.setDuration(200L);
        set.addAnimation(trans);
        return set;
    }

    /**
     * The background must be child 0: the fade-out cleanup removes children from index 1 onward.
     */
    private void initBackgroundView() {
        this.backgroundView = new BackgroundImageView(this.getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(this.backgroundView, 0, params);
    }

    /**
     * Prepares a fresh open: removes any previous menu, zeroes the fade, takes the title from the
     * selected item, reads title visibility from the theme, loads the items, and starts the
     * fade-in loop.
     */
    private void showTouch() {
        Log.e("Touch3DLayer", "showTouch");
        if (this.menuLayer != null) {
            this.menuLayer.clearAnimation();
            this.removeView(this.menuLayer);
        }

        this.backgroundView.setAlpha(0.0F);
        this.alpha = 0;
        this.menuItems.clear();
        this.title = this.selectedItem.getItemInfo().title;
        this.highlighted = false;
        // A theme value of 1 shows the title row; any other value hides it.
        if (ThemeManager.getInstance().getMenuTitleVisible() == 1) {
            this.showTitle = true;
        } else {
            this.showTitle = false;
        }

        this.menuItems = MenuItemLoader.loadMenuItems(this.getContext(), this.pendingItem);
        this.handler.sendEmptyMessage(this.msgShow);
    }

    /**
     * Closes the menu: while a transition runs the call is ignored and the callback is not stored.
     * With no menu built, the callback is stored but nothing animates, so onHidden is not called.
     */
    public void hideLayer(MenuListener callback) {
        Log.e("Touch3DLayer", "hideLayer");
        if (this.inAnimate) {
            Log.e("Touch3DLayer", "hideLayer  mInAnimate=true");
        } else {
            this.hideCallback = callback;
            if (this.menuLayer != null) {
                LayoutParams params = (LayoutParams)this.menuLayer.getLayoutParams();
                // The menu's margins are its origin, matching the values used when it opened, so
                // the close zoom retraces the open path back to the icon.
                AnimationSet set = this.createZoomAnimation(params.leftMargin, params.topMargin, 1);
                set.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        Log.e("Touch3DLayer", "hideLayer   onAnimationStart");
                        Touch3DLayer.this.inAnimate = true;
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        Log.e("Touch3DLayer", "hideLayer   onAnimationEnd");
                        // The background fade-out starts only once the menu has finished
                        // shrinking.
                        Touch3DLayer.this.handler.sendEmptyMessage(Touch3DLayer.this.msgHide);
                    }
                });
                this.menuLayer.startAnimation(set);
                Log.e("Touch3DLayer", "hideLayer   set mInAnimate=true");
            }

        }
    }

    /**
     * Entry point for opening. Ignored while a transition is running; otherwise records the host,
     * builds the menu data, makes the layer visible and asks dispatchDraw to repaint the icon on
     * top.
     */
    public void showLayer(AppIconHost host) {
        Log.e("Touch3DLayer", "showLayer");
        if (this.inAnimate) {
            Log.e("Touch3DLayer", "showLayer  mInAnimate=true");
        } else {
            this.pendingItem = host;
            this.selectedItem = new AppIconHost(host);
            this.backgroundView.setAlpha(0.0F);
            this.alpha = 0;
            this.showTouch();
            this.setVisibility(View.VISIBLE);
            Log.e("Touch3DLayer", "showLayer   set mInAnimate=true");
            this.setItemCellVisibility(true);
        }
    }

    public boolean isInAnimate() {
        return this.inAnimate;
    }

    /**
     * Builds the menu views from the loaded items and theme, places them by the icon, and plays
     * the open zoom. Called by the handler once the fade-in reaches full opacity.
     */
    public void showMenu() {
        Analytics.logEvent("3D_TOUCH_SHOW");
        int cornerRadius;
        this.menuLayer = new LinearLayout(this.getContext());
        this.menuLayer.setOrientation(LinearLayout.VERTICAL);
        int menuTitleStyle = ThemeManager.getInstance().getMenuTitleStyle();
        int menuItemStyle = ThemeManager.getInstance().getMenuItemStyle();
        String lineColor = ThemeManager.getInstance().getLineColor();
        String bk_color;
        String text_color;
        if (this.highlighted) {
            bk_color = ThemeManager.getInstance().getHighlightBackgroundColor();
            text_color = ThemeManager.getInstance().getHighlightTextColor();
        } else {
            bk_color = ThemeManager.getInstance().getBackgroundColor();
            text_color = ThemeManager.getInstance().getTextColor();
        }

        // Radius scales with screen width relative to 1080 px, multiplying first so integer
        // division loses less: a theme radius of 30 on a 720 px screen gives 30 × 720 / 1080 = 20
        // px.
        cornerRadius = ThemeManager.getInstance().getCornerRadius() * ScreenDimens.getScreenWidth() / 1080;
        float[] outerR = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        // Color.parseColor throws IllegalArgumentException if a theme colour string cannot be
        // parsed.
        drawable.getPaint().setColor(Color.parseColor(bk_color));
        this.menuLayer.setBackgroundDrawable(drawable);
        LayoutParams params = new LayoutParams(ScreenDimens.getSearchBarWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Icons in the left half get a menu extending right from half a cell past the icon's left
        // edge; icons in the right half get a menu extending left.
        if(selectedItem.getIconRect().left < ScreenDimens.getScreenWidth() / 2){
            params.leftMargin = selectedItem.getIconRect().left + ScreenDimens.getCellWidth()/2;
        }else{
            // Example: icon left 800, scaled icon width 120, menu width 600, cell width 200 gives
            // 800 + 120 − 600 + 100 = 420.
            params.leftMargin = selectedItem.getIconRect().left + ScreenDimens.getScaledIconWidth() - ScreenDimens.getSearchBarWidth() + ScreenDimens.getCellWidth()/2;
        }
        // Starts the menu a text-size height above the icon rect's bottom.
        params.topMargin = selectedItem.getIconRect().bottom - ScreenDimens.getScaledTextSize();

        // Estimated height is one bar height per item plus one for the title; 1 px dividers are
        // not counted. Example: 4 items, bar 150, title shown gives 750.
        int menuHeight = ScreenDimens.getBottomBarHeight() * menuItems.size();
        if(showTitle) {
            menuHeight += ScreenDimens.getBottomBarHeight();
        }
        // Open the menu above the icon when it would run past the bottom of the screen
        if(params.topMargin + menuHeight > ScreenDimens.getScreenHeight()){
            params.topMargin = selectedItem.getIconRect().top - menuHeight;
        }

        this.menuLayer.setLayoutParams(params);
        Rect mSelectedRect = selectedItem.getIconRect();
        Logger.debug("Touch3DLayer", "dispatchDraw   menu  selectItem top="+mSelectedRect.top+", left="+mSelectedRect.left+", right="+mSelectedRect.right+", bottom="+mSelectedRect.bottom);
        int i;
        int imgWidth;
        // Title row: a single ellipsized line, vertically centred in a bar-height row, indented by
        // a fifth of the bar height.
        if (this.showTitle) {
            RelativeLayout newParent = new RelativeLayout(this.getContext());
            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDimens.getBottomBarHeight());
            newParent.setLayoutParams(params0);
            TextView textView = new TextView(this.getContext());
            textView.setText(this.title);
            textView.setTextColor(Color.parseColor(text_color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setSingleLine(true);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // params0 is the same object already given to newParent, so this margin still applies
            // to the title row.
            params0.setMargins(ScreenDimens.getBottomBarHeight() / 5, 0, 0, 0);
            params3.addRule(RelativeLayout.CENTER_VERTICAL);
            textView.setLayoutParams(params3);
            newParent.addView(textView);
            this.menuLayer.addView(newParent);
            // Theme style 1 adds a 1 px line under the title.
            if (menuTitleStyle == 1) {
                View divider = new View(this.getContext());
                divider.setBackgroundColor(Color.parseColor(lineColor));
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                divider.setLayoutParams(params1);
                this.menuLayer.addView(divider);
            }
        }

        // One row per item: icon, label, then a click listener that runs that item's action after
        // the menu closes.
        for (i = 0; i < this.menuItems.size(); ++i) {
            LinearLayout lay = new LinearLayout(this.getContext());
            lay.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenDimens.getBottomBarHeight());
            lay.setLayoutParams(params2);
            ImageView image = new ImageView(this.getContext());
            image.setImageResource((this.menuItems.get(i)).iconRes);
            if (highlighted) {
                imgWidth = ScreenDimens.getBottomBarHeight() * 2 / 3;
            } else {
                imgWidth = ScreenDimens.getBottomBarHeight() * 1 / 3;
            }
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(imgWidth, imgWidth);
            params1.setMargins(ScreenDimens.getBottomBarHeight() / 5, 0, 0, 0);
            params1.gravity = Gravity.CENTER_VERTICAL;
            image.setLayoutParams(params1);
            lay.addView(image);
            TextView text = new TextView(this.getContext());
            text.setText((this.menuItems.get(i)).label);
            text.setTextColor(Color.parseColor(text_color));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setSingleLine(true);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params3.setMargins(ScreenDimens.getBottomBarHeight() / 5, 0, 0, 0);
            params3.gravity = Gravity.CENTER_VERTICAL;
            // Weight 1 lets the label take the remaining row width, so long labels are cut with an
            // ellipsis instead of overflowing.
            params3.weight = 1.0F;
            text.setLayoutParams(params3);
            lay.addView(text);
            lay.setOnClickListener(new MenuItemClickListener(this.menuItems.get(i)));
            this.menuLayer.addView(lay);
            // Style 1 puts dividers between rows only, so none follows the last row.
            if (menuItemStyle == 1 && i < this.menuItems.size() - 1) {
                View divider = new View(this.getContext());
                divider.setBackgroundColor(Color.parseColor(lineColor));
                RelativeLayout.LayoutParams params1b = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                divider.setLayoutParams(params1b);
                this.menuLayer.addView(divider);
            }
        }

        // Added after the background, so it lands at index 1 or later and is removed by the
        // fade-out cleanup.
        this.addView(this.menuLayer);
        AnimationSet set = this.createZoomAnimation(params.leftMargin, params.topMargin, 0);
        set.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                Log.e("Touch3DLayer", "popWindow  onAnimationEnd  mInAnimate = false");
                // Ends the open transition so showLayer and hideLayer respond again, then sends
                // the hint message.
                Touch3DLayer.this.inAnimate = false;
                Touch3DLayer.this.handler.sendEmptyMessage(Touch3DLayer.this.msgHint);
            }
        });
        this.menuLayer.startAnimation(set);
    }

    /**
     * Every draw installs a filter that turns on anti-aliasing and bitmap filtering for the
     * children, then paints the selected icon on top of them if enabled.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (this.drawFilter == null) {
            this.drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }

        canvas.setDrawFilter(this.drawFilter);
        super.dispatchDraw(canvas);
        if (this.itemCellVisible) {
            // The icon is drawn into a new Rect built from the selected item's bounds, at the same
            // screen spot it came from.
            Rect rect = new Rect(this.selectedItem.getIconRect());
            this.selectedItem.drawIcon(canvas, rect, true);
        }

    }

    public WorkspaceCallback getWorkspace() {
        return this.workspace;
    }

    /**
     * The background view is only created here, so an instance built directly in code without
     * inflation has no background view.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.initBackgroundView();
    }

    /**
     * Passing null clears the image; the reset step does this after each hide.
     */
    public void setBackgroundImage(Bitmap bitmap) {
        Log.e("Touch3DLayer", "setBackgroundImage");
        this.backgroundView.setImageBitmap(bitmap);
    }

    public void setItemCellVisibility(boolean visibilty) {
        this.itemCellVisible = visibilty;
    }

    public void setWorkspace(WorkspaceCallback workspace) {
        this.workspace = workspace;
    }

    /**
     * Clicking a row closes the menu first and runs the action only from onHidden, after the
     * fade-out and reset. A click during a transition is dropped by hideLayer, so the action does
     * not run.
     */
    private class MenuItemClickListener implements OnClickListener {
        private MenuAction item;

        public MenuItemClickListener(MenuAction item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (this.item != null) {
                Log.e("Touch3DLayer", "menuItemClick onClick hideLayer");
                Touch3DLayer.this.hideLayer(new MenuListener() {
                    public void onShown() {
                    }

                    public void onHidden() {
                        MenuItemClickListener.this.item.execute();
                    }
                });
            }

        }
    }

    /**
     * Notified when a menu finishes opening (onShown) and when the layer has fully faded out and
     * reset (onHidden).
     */
    public interface MenuListener {
        void onShown();

        void onHidden();
    }
}
