/*
 * Settings screen for the launcher's look and layout: transition effect, page rows and columns,
 * dock columns, icon and label size, label color, dock background, dock labels, navigation bar
 * hiding and rounded corners. onCreate fills the localized option names, reads the navigation
 * baseline and binds the click and check listeners. onResume then reads every preference back into
 * the value labels and checkboxes. List settings open SingleSelectActivity with the current
 * position preselected, and the matching ItemSelectListener maps the chosen position back to a
 * value, logs it with Analytics and saves it through PrefsHelper. Changes to grid size, icon or
 * label size and navigation hiding also send a Launcher.RESET_ACTION broadcast.
 */
package com.syrorel.alauncher.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.alauncher.model.TransitionEffect;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.ilauncher.ActivityHelper;
import com.syrorel.ilauncher.WallpaperBackground;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncher.ScreenDimens;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncherhd.R;

public class PersonalizationActivity extends BaseActivity implements View.OnClickListener {
    TextView effectsValue;
    TextView pageAppRowValue;
    TextView pageAppColumnValue;
    TextView dockAppColumnValue;
    TextView textColorValue;
    TextView iconSizeValue;
    TextView textSizeValue;
    TextView dockBgValue;
    CheckBox dockLabelCheckBox;
    CheckBox hideNavCheckBox;
    CheckBox roundCornersCheckBox;
    boolean hideNavigation;
    /**
     * Each int field caches the last value read or saved for its setting, and the show...Dialog
     * methods look it up in the matching options array to find the preselected row.
     */
    int effectIndex;
    int pageAppRow;
    int pageAppColumn;
    int dockAppColumn;
    int textColor;
    int iconSize, labelSize;
    int dockBg;

    /**
     * Stored icon and label sizes are values from this array, and the label at the same position
     * names each one in the dialogs; both arrays have seven entries, so positions 0 to 6 line up.
     */
    int[] iconSizeOptions = new int[]{ScreenDimens.sizeSmallest, ScreenDimens.sizeSmall,
            ScreenDimens.sizeMediumSmall, ScreenDimens.sizeNormal, ScreenDimens.sizeLarge, ScreenDimens.sizeLarger, ScreenDimens.sizeLargest};

    String[] iconSizeLabels = new String[]{"XXS", "XS", "S", "M", "L", "XL", "XXL"};

    /**
     * Stored codes for label color. Each code equals its position in textColorOptions, and
     * textColorNames is filled at the same positions in onCreate.
     */
    public static int TEXT_COLOR_WHITE = 0;
    public static int TEXT_COLOR_BLACK = 1;
    int[] textColorOptions = new int[]{TEXT_COLOR_WHITE, TEXT_COLOR_BLACK};
    String[] textColorNames = new String[textColorOptions.length];

    int[] pageRowOptions = new int[]{4, 5, 6};
    String[] pageRowLabels = new String[]{"4", "5", "6"};

    /**
     * Shared by the page and dock column settings, so both offer only 4 or 5 columns.
     */
    int[] columnOptions = new int[]{4, 5};
    String[] columnLabels = new String[]{"4", "5"};

    /**
     * Stored codes for the dock background style. Each code equals its position in dockBgOptions
     * and in dockBgLabels.
     */
    public static int DOCK_BG_IPHONE_X = 0;
    public static int DOCK_BG_TRANSPARENT = 1;

    int[] dockBgOptions = new int[]{DOCK_BG_IPHONE_X, DOCK_BG_TRANSPARENT};
    /**
     * Left empty here and filled in onCreate, because getString needs the activity's resources.
     */
    String[] dockBgLabels = new String[dockBgOptions.length];

    /**
     * Wires every settings row to onClick and caches the value views and checkboxes. It runs once
     * from onCreate after setContentView, because findViewById finds nothing before the layout is
     * set.
     */
    private void bindViews() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.effects).setOnClickListener(this);
        findViewById(R.id.page_app_row).setOnClickListener(this);
        findViewById(R.id.page_app_column).setOnClickListener(this);
        findViewById(R.id.dock_app_column).setOnClickListener(this);
        findViewById(R.id.icon_size).setOnClickListener(this);
        findViewById(R.id.text_size).setOnClickListener(this);
        findViewById(R.id.text_color).setOnClickListener(this);
        findViewById(R.id.dock_bg).setOnClickListener(this);


        textColorValue = (TextView) findViewById(R.id.text_color_value);
        effectsValue = (TextView) findViewById(R.id.effects_value);
        iconSizeValue = (TextView) findViewById(R.id.icon_size_value);
        textSizeValue = (TextView) findViewById(R.id.text_size_value);
        pageAppRowValue = (TextView) findViewById(R.id.page_app_row_value);
        pageAppColumnValue = (TextView) findViewById(R.id.page_app_column_value);
        dockAppColumnValue = (TextView) findViewById(R.id.dock_app_column_value);
        dockBgValue = (TextView) findViewById(R.id.text_dock_bg_value);
        dockLabelCheckBox = (CheckBox) findViewById(R.id.dock_label_checkbox);
        // The checkbox listeners are attached here, before onResume sets the boxes. A setChecked
        // in a refresh method that changes a box's state therefore also runs its listener, which
        // writes the same value back.
        dockLabelCheckBox.setOnCheckedChangeListener(dockLabelListener);

        // Hiding the navigation bar is offered only from KitKat on. Below that the row is hidden
        // and hideNavCheckBox stays null, so refreshHideNavigation repeats the same version check
        // before touching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideNavCheckBox = (CheckBox) findViewById(R.id.hide_navi_checkbox);
            hideNavCheckBox.setOnCheckedChangeListener(hideNavListener);
        } else {
            findViewById(R.id.hide_navi).setVisibility(View.GONE);
        }
        roundCornersCheckBox = (CheckBox) findViewById(R.id.round_corners_checkbox);
        roundCornersCheckBox.setOnCheckedChangeListener(roundCornersListener);
    }

    /**
     * Sets the checkbox from the stored flag, unchecked when nothing is stored.
     */
    private void refreshRoundCorners() {
        boolean isRoundCornersEnabled = PrefsHelper.getBoolean(this, LauncherConfig.roundCorners, false);
        if (isRoundCornersEnabled) {
            roundCornersCheckBox.setChecked(true);
        } else {
            roundCornersCheckBox.setChecked(false);
        }
    }

    /**
     * Stores the new flag and passes it straight to WallpaperBackground.setEnabled; this setting
     * sends no launcher reset broadcast.
     */
    CompoundButton.OnCheckedChangeListener roundCornersListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                Analytics.logEvent("SETTING_ROUND_CORNER_CHECK");
                PrefsHelper.putBoolean(PersonalizationActivity.this, LauncherConfig.roundCorners, true);
            } else {
                Analytics.logEvent("SETTING_ROUND_CORNER_UNCHECK");
                PrefsHelper.putBoolean(PersonalizationActivity.this, LauncherConfig.roundCorners, false);
            }
            WallpaperBackground.getInstance().setEnabled(isChecked);
        }
    };

    /**
     * Sets the checkbox from the stored flag, unchecked when nothing is stored.
     */
    private void refreshDockLabel() {
        boolean isDockLabelShow = PrefsHelper.getBoolean(this, LauncherConfig.dockLabelShow, false);
        if (isDockLabelShow) {
            dockLabelCheckBox.setChecked(true);
        } else {
            dockLabelCheckBox.setChecked(false);
        }
    }

    /**
     * The KitKat check must match the one in bindViews, since hideNavCheckBox is only assigned
     * there.
     */
    private void refreshHideNavigation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean hideNavigation = PrefsHelper.getBoolean(this, LauncherConfig.hideNavigation, false);
            if (hideNavigation) {
                hideNavCheckBox.setChecked(true);
            } else {
                hideNavCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Only stores the flag, with no analytics event and no reset broadcast.
     */
    CompoundButton.OnCheckedChangeListener dockLabelListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                PrefsHelper.putBoolean(PersonalizationActivity.this, LauncherConfig.dockLabelShow, true);
            } else {
                PrefsHelper.putBoolean(PersonalizationActivity.this, LauncherConfig.dockLabelShow, false);

            }
        }
    };

    /**
     * Example: the stored value is false, so the baseline is false. Checking the box gives
     * needReset true, sends the broadcast and makes the baseline true. Unchecking it afterwards
     * differs again and sends a second reset.
     */
    CompoundButton.OnCheckedChangeListener hideNavListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The baseline is the state the launcher was last reset to, first the value read in
            // onCreate. Each toggle away from it resets the launcher and moves it.
            boolean needReset = hideNavigation != isChecked;
            if (isChecked) {
                PrefsHelper.putBoolean(PersonalizationActivity.this, LauncherConfig.hideNavigation, true);
                Analytics.logEvent("SETTING_HIDE_NAVIGATIONBAR_CHECK");
            } else {
                PrefsHelper.putBoolean(PersonalizationActivity.this, LauncherConfig.hideNavigation, false);
                Analytics.logEvent("SETTING_HIDE_NAVIGATIONBAR_UNCHECK");
            }
            // A reset is sent only when the new state differs from the baseline, so rewriting an
            // unchanged preference sends no broadcast.
            if (needReset) {
                hideNavigation = isChecked;
                // The row and column listeners use the same setReady(true) then RESET_ACTION
                // sequence.
                LaucherApplication.getInstance().setReady(true);
                Intent intent = new Intent(Launcher.RESET_ACTION);
                sendBroadcast(intent);
                // Also flags WallpaperBackground for a forced update, which the row and column
                // resets don't do.
                WallpaperBackground.getInstance().setForceUpdate(true);
            }
        }
    };

    /**
     * effectIndex is both the stored value and the list position that showEffectDialog preselects.
     * It is EFFECT_DEFAULT when nothing is stored.
     */
    private void refreshEffect() {
        effectIndex = PrefsHelper.getInt(this, LauncherConfig.effects, TransitionEffect.EFFECT_DEFAULT);
        effectsValue.setText(TransitionEffect.getEffectName(effectIndex));
    }

    private void refreshPageAppRow() {
        // The default comes from ScreenDimens, so an unset preference shows the device default
        // rather than one of the listed options.
        pageAppRow = PrefsHelper.getInt(this, LauncherConfig.pageAppRow, ScreenDimens.defaultPageRows);
        pageAppRowValue.setText(String.valueOf(pageAppRow));
    }
    private void refreshPageAppColumn() {
        pageAppColumn = PrefsHelper.getInt(this, LauncherConfig.pageAppColumn, ScreenDimens.defaultPageColumns);
        pageAppColumnValue.setText(String.valueOf(pageAppColumn));
    }
    private void refreshDockAppColumn() {
        dockAppColumn = PrefsHelper.getInt(this, LauncherConfig.dockAppColumn, ScreenDimens.defaultDockColumns);
        dockAppColumnValue.setText(String.valueOf(dockAppColumn));
    }

    /**
     * A stored code other than white or black leaves the label's previous text in place.
     */
    private void refreshTextColor() {
        textColor = PrefsHelper.getInt(this, LauncherConfig.textColorValue, TEXT_COLOR_WHITE);
        if (textColor == TEXT_COLOR_WHITE) {
            textColorValue.setText(R.string.setting_text_color_white);
        } else if (textColor == TEXT_COLOR_BLACK) {
            textColorValue.setText(R.string.setting_text_color_black);
        }
    }

    /**
     * As with text color, a stored code outside the two styles leaves the label unchanged.
     */
    private void refreshDockBg() {
        dockBg = PrefsHelper.getInt(this, LauncherConfig.dockBgStyle, DOCK_BG_IPHONE_X);
        if (dockBg == DOCK_BG_IPHONE_X) {
            dockBgValue.setText(R.string.setting_dock_bg_iphone_x_stye);
        } else if (dockBg == DOCK_BG_TRANSPARENT) {
            dockBgValue.setText(R.string.setting_dock_bg_transparent);
        }
    }

    /**
     * The stored size is used directly as a position in iconSizeLabels, and it defaults to
     * ScreenDimens.sizeNormal.
     */
    private void refreshIconSize() {
        iconSize = PrefsHelper.getInt(this, LauncherConfig.iconSize, ScreenDimens.sizeNormal);
        iconSizeValue.setText(iconSizeLabels[iconSize]);
    }

    private void refreshLabelSize() {
        // Label size uses the same label array and default as icon size.
        labelSize = PrefsHelper.getInt(this, LauncherConfig.labelSize, ScreenDimens.sizeNormal);
        textSizeValue.setText(iconSizeLabels[labelSize]);
    }

    /**
     * Finds the position of the cached row count in pageRowOptions. For example, 5 gives position
     * 1, and a value not in the list, such as 7, leaves position 0 preselected.
     */
    private void showPageAppRowDialog() {
        int selected = 0;
        for (int i = 0; i < pageRowOptions.length; i++) {
            int value = pageRowOptions[i];
            if (pageAppRow == value) {
                selected = i;
                break;
            }
        }
        // Passes the labels, the preselected position and pageAppRowListener, which later receives
        // the chosen position in pageRowLabels.
        SingleSelectActivity.startSingleSelect(this, getString(R.string.page_app_row),
                null, pageRowLabels, selected, pageAppRowListener);
    }
    /**
     * Page and dock columns share columnOptions and columnLabels; the two methods differ only in
     * title, cached field and listener.
     */
    private void showPageAppColumnDialog() {
        int selected = 0;
        for (int i = 0; i < columnOptions.length; i++) {
            int value = columnOptions[i];
            if (pageAppColumn == value) {
                selected = i;
                break;
            }
        }
        SingleSelectActivity.startSingleSelect(this, getString(R.string.page_app_column),
                null, columnLabels, selected, pageAppColumnListener);
    }
    private void showDockAppColumnDialog() {
        int selected = 0;
        for (int i = 0; i < columnOptions.length; i++) {
            int value = columnOptions[i];
            if (dockAppColumn == value) {
                selected = i;
                break;
            }
        }
        SingleSelectActivity.startSingleSelect(this, getString(R.string.dock_app_column),
                null, columnLabels, selected, dockAppColumnListener);
    }

    /**
     * The lookup works like the row dialog's. Because each code equals its position, a stored 1
     * preselects position 1, which is black.
     */
    private void showTextColorDialog() {
        int selected = 0;
        for (int i = 0; i < textColorOptions.length; i++) {
            int value = textColorOptions[i];
            if (textColor == value) {
                selected = i;
                break;
            }
        }
        SingleSelectActivity.startSingleSelect(this, getString(R.string.setting_text_color),
                null, textColorNames, selected, textColorListener);
    }

    /**
     * The lookup works like the text color dialog's, over the two dock background codes.
     */
    private void showDockBgDialog() {
        int selected = 0;
        for (int i = 0; i < dockBgOptions.length; i++) {
            int value = dockBgOptions[i];
            if (dockBg == value) {
                selected = i;
                break;
            }
        }
        SingleSelectActivity.startSingleSelect(this, getString(R.string.setting_dock_bg),
                null, dockBgLabels, selected, dockBgListener);
    }

    /**
     * Matches the cached size against the values in iconSizeOptions, not against positions, and
     * falls back to position 0 when nothing matches.
     */
    private void showIconSizeDialog() {
        int selected = 0;
        for (int i = 0; i < iconSizeOptions.length; i++) {
            int value = iconSizeOptions[i];
            if (iconSize == value) {
                selected = i;
                break;
            }
        }
        SingleSelectActivity.startSingleSelect(this, getString(R.string.setting_icon_size),
                null, iconSizeLabels, selected, iconSizeListener);
    }

    /**
     * Unlike the other dialogs, this one passes the effect index as the preselected position with
     * no lookup, and the list shows an icon next to each effect name.
     */
    private void showEffectDialog() {
        int selected = effectIndex;
        SingleSelectActivity.startSingleSelectWithIcons(this, getString(R.string.setting_effects),
                null, TransitionEffect.getEffectNames(),
                TransitionEffect.getEffectIcons(), selected, effectListener);
    }

    /**
     * Label size reuses the icon size options and labels, so both settings offer the same seven
     * steps.
     */
    private void showLabelSizeDialog() {
        int selected = 0;
        for (int i = 0; i < iconSizeOptions.length; i++) {
            int value = iconSizeOptions[i];
            if (labelSize == value) {
                selected = i;
                break;
            }
        }
        SingleSelectActivity.startSingleSelect(this, getString(R.string.setting_label_size),
                null, iconSizeLabels, selected, labelSizeListener);
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The system back key and the back button both finish with the same slide pair.
     * overridePendingTransition is called right after finish so it applies to this exit.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        // Each row logs its analytics event before opening its dialog. Ids not listed here,
        // including the checkbox rows, fall through and do nothing.
        int id = v.getId();
        if (id == R.id.page_app_row) {
            Analytics.logEvent("SETTING_PAGE_APP_ROW");
            showPageAppRowDialog();
        } else if (id == R.id.page_app_column) {
            Analytics.logEvent("SETTING_PAGE_APP_COLUMN");
            showPageAppColumnDialog();
        } else if (id == R.id.dock_app_column) {
            Analytics.logEvent("SETTING_DOCK_APP_COLUMN");
            showDockAppColumnDialog();
        } else if (id == R.id.icon_size) {
            Analytics.logEvent("SETTING_ICON_SIZE");
            showIconSizeDialog();
        } else if (id == R.id.text_size) {
            Analytics.logEvent("SETTING_TEXT_SIZE");
            showLabelSizeDialog();
        } else if (id == R.id.text_color) {
            Analytics.logEvent("SETTING_TEXT_COLOR");
            showTextColorDialog();
        } else if (id == R.id.dock_bg) {
            Analytics.logEvent("SETTING_DOCK_BG");
            showDockBgDialog();
        } else if (id == R.id.effects) {
            Analytics.logEvent("SETTING_EFFECTS");
            showEffectDialog();
        } else if (id == R.id.back_btn) {
            finish();
            overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.personalization_activity);

        ActivityHelper.setup(this);

        // Filled in the same order as textColorOptions, so position 0 names white and position 1
        // names black.
        textColorNames[0] = getString(R.string.setting_text_color_white);
        textColorNames[1] = getString(R.string.setting_text_color_black);

        // Filled in the same order as dockBgOptions, matching the labels that refreshDockBg shows.
        dockBgLabels[0] = getString(R.string.setting_dock_bg_iphone_x_stye);
        dockBgLabels[1] = getString(R.string.setting_dock_bg_transparent);

        // Read before the views are bound: the baseline that hideNavListener compares against
        // and moves with each reset it sends.
        hideNavigation = PrefsHelper.getBoolean(this, LauncherConfig.hideNavigation, false);
        bindViews();
    }

    /**
     * Turns a chosen position into a row count, logs it, stores it and broadcasts a reset.
     */
    SingleSelectActivity.ItemSelectListener pageAppRowListener = new SingleSelectActivity.ItemSelectListener() {

        @Override
        public void onItemSelected(int index) {
            // Positions at or beyond the option count are ignored. Example: position 2 maps to 6
            // rows, logs the row-6 event, stores 6 and broadcasts the reset.
            if (index < pageRowOptions.length) {
                int rows = pageRowOptions[index];
                if (rows == 4) {
                    Analytics.logEvent("SETTING_PAGE_APP_ROW4");
                } else if (rows == 5) {
                    Analytics.logEvent("SETTING_PAGE_APP_ROW5");
                } else if (rows == 6) {
                    Analytics.logEvent("SETTING_PAGE_APP_ROW6");
                }
                pageAppRow = rows;
                PrefsHelper.putInt(PersonalizationActivity.this, LauncherConfig.pageAppRow, pageAppRow);

                //reset launcher
                LaucherApplication.getInstance().setReady(true);
                Intent intent = new Intent(Launcher.RESET_ACTION);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Same steps as the row listener, over columnOptions and the page column preference.
     */
    SingleSelectActivity.ItemSelectListener pageAppColumnListener = new SingleSelectActivity.ItemSelectListener() {

        @Override
        public void onItemSelected(int index) {
            if (index < columnOptions.length) {
                int column = columnOptions[index];
                if (column == 4) {
                    Analytics.logEvent("SETTING_PAGE_APP_COLUMN4");
                } else if (column == 5) {
                    Analytics.logEvent("SETTING_PAGE_APP_COLUMN5");
                }
                pageAppColumn = column;
                PrefsHelper.putInt(PersonalizationActivity.this, LauncherConfig.pageAppColumn, pageAppColumn);
                //reset launcher
                LaucherApplication.getInstance().setReady(true);
                Intent intent = new Intent(Launcher.RESET_ACTION);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Same steps as the page column listener, but stores the dock column preference.
     */
    SingleSelectActivity.ItemSelectListener dockAppColumnListener = new SingleSelectActivity.ItemSelectListener() {

        @Override
        public void onItemSelected(int index) {
            if (index < columnOptions.length) {
                int column = columnOptions[index];
                if (column == 4) {
                    Analytics.logEvent("SETTING_DOCK_APP_COLUMN4");
                } else if (column == 5) {
                    Analytics.logEvent("SETTING_DOCK_APP_COLUMN5");
                }
                dockAppColumn = column;
                PrefsHelper.putInt(PersonalizationActivity.this, LauncherConfig.dockAppColumn, dockAppColumn);
                //reset launcher
                LaucherApplication.getInstance().setReady(true);
                Intent intent = new Intent(Launcher.RESET_ACTION);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Color and dock background changes are only stored, without setReady or a reset broadcast.
     */
    SingleSelectActivity.ItemSelectListener textColorListener = new SingleSelectActivity.ItemSelectListener() {

        @Override
        public void onItemSelected(int index) {
            if (index < textColorOptions.length) {
                int color = textColorOptions[index];
                // Any code other than white is logged as black; with two options, that is the only
                // other case.
                if (color == TEXT_COLOR_WHITE) {
                    Analytics.logEvent("SETTING_TEXT_COLOR_WHITE");
                } else {
                    Analytics.logEvent("SETTING_TEXT_COLOR_BLACK");
                }
                textColor = color;
                PrefsHelper.putInt(PersonalizationActivity.this, LauncherConfig.textColorValue, textColor);
            }
        }
    };

    /**
     * Stores the chosen dock background code and logs it. As with text color, no reset is sent.
     */
    SingleSelectActivity.ItemSelectListener dockBgListener = new SingleSelectActivity.ItemSelectListener() {

        @Override
        public void onItemSelected(int index) {
            if (index < dockBgOptions.length) {
                int bg = dockBgOptions[index];
                if (bg == DOCK_BG_IPHONE_X) {
                    Analytics.logEvent("SETTING_DOCK_BG_IPHONEX");
                } else {
                    Analytics.logEvent("SETTING_DOCK_BG_TRANSPARENT");
                }
                dockBg = bg;
                PrefsHelper.putInt(PersonalizationActivity.this, LauncherConfig.dockBgStyle, dockBg);
            }
        }
    };

    /**
     * Stores the chosen size value and broadcasts a reset. Unlike the row and column listeners, it
     * does not call setReady(true) first.
     */
    SingleSelectActivity.ItemSelectListener iconSizeListener = new SingleSelectActivity.ItemSelectListener() {

        @Override
        public void onItemSelected(int index) {
            if (index < iconSizeOptions.length) {
                int size = iconSizeOptions[index];
                iconSize = size;
                PrefsHelper.putInt(PersonalizationActivity.this, LauncherConfig.iconSize, iconSize);
                Intent intent = new Intent(Launcher.RESET_ACTION);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * The received value is taken as the effect index with no range check. A value outside the
     * listed effects is stored without any analytics event.
     */
    SingleSelectActivity.ItemSelectListener effectListener = new SingleSelectActivity.ItemSelectListener() {

        @Override
        public void onItemSelected(int effect) {
            effectIndex = effect;
            if (effectIndex == TransitionEffect.EFFECT_DEFAULT) {
                Analytics.logEvent("SETTING_EFFECTS_DEFAULT");
            } else if (effectIndex == TransitionEffect.EFFECT_CUBE) {
                Analytics.logEvent("SETTING_EFFECTS_CUBE");
            } else if (effectIndex == TransitionEffect.EFFECT_PUSH) {
                Analytics.logEvent("SETTING_EFFECTS_PUSH");
            } else if (effectIndex == TransitionEffect.EFFECT_ROTATE) {
                Analytics.logEvent("SETTING_EFFECTS_ROTATE");
            } else if (effectIndex == TransitionEffect.EFFECT_SCALE) {
                Analytics.logEvent("SETTING_EFFECTS_SCALE");
            } else if (effectIndex == TransitionEffect.EFFECT_WINDMILL) {
                Analytics.logEvent("SETTING_EFFECTS_WINDMILL");
            }
            PrefsHelper.putInt(PersonalizationActivity.this, LauncherConfig.effects, effectIndex);
        }
    };

    /**
     * Stores the chosen label size value and broadcasts a reset, in the same way as
     * iconSizeListener.
     */
    SingleSelectActivity.ItemSelectListener labelSizeListener = new SingleSelectActivity.ItemSelectListener() {

        @Override
        public void onItemSelected(int index) {
            if (index < iconSizeOptions.length) {
                int size = iconSizeOptions[index];
                labelSize = size;
                PrefsHelper.putInt(PersonalizationActivity.this, LauncherConfig.labelSize, labelSize);
                Intent intent = new Intent(Launcher.RESET_ACTION);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Rereads every setting on each resume, so the screen shows what the listeners saved once it
     * is back in front. The checkbox refreshes run after bindViews has attached their listeners.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshTextColor();
        refreshIconSize();
        refreshLabelSize();
        refreshPageAppRow();
        refreshPageAppColumn();
        refreshDockAppColumn();
        refreshEffect();
        refreshDockBg();
        refreshDockLabel();
        refreshHideNavigation();
        refreshRoundCorners();
    }
}
