/*
 * Runs the launcher's settings screen, where each row opens a picker, another screen, a store page
 * or a restart broadcast. Chosen values are stored through PrefsHelper. Pickers are
 * SingleSelectActivity lists that report the chosen index to one of three listeners. Each listener
 * maps the index back to a stored value through parallel value and label arrays filled in
 * onCreate. onCreate finds the views, loads the theme list once and may show an interstitial ad,
 * limited to one a day. onResume re-reads every stored setting, so the row texts and the
 * set-as-home checkbox match what the listeners saved.
 */
package com.syrorel.alauncher.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.syrorel.alauncher.model.AdManager;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.PrefsHelper;
import com.syrorel.alauncher.model.ThemeInfo;
import com.syrorel.alauncher.model.ThemeManager;
import com.syrorel.alauncher.view.GuidingState;
import com.syrorel.ilauncher.ActivityHelper;
import com.syrorel.ilauncher.AdCallbackBase;
import com.syrorel.ilauncher.DeviceUtil;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.NetworkUtil;
import com.syrorel.ilauncher.PrefUtil;
import com.syrorel.ilauncher.Analytics;
import com.syrorel.ilauncherhd.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PreferenceActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = PreferenceActivity.class.getSimpleName();

    View themeRow;
    TextView themeValue;
    TextView smartBoostType;
    TextView adSettingsValue;
    CheckBox setHomeCheckbox;
    String themeName;
    int smartBoostLevel;
    /**
     * Stored smart-boost levels, parallel to smartBoostLabels. The array index is the picker
     * position, and the element is the value saved under LauncherConfig.smartBoost.
     */
    public static int[] smartBoostValues = new int[] {
            0, //never
            1, //60%
            2, //70%
            3, //80%
            4, //90%
            5, //always
    };
    /**
     * Static, so every instance shares it. Its entries stay null until an onCreate fills them from
     * string resources.
     */
    public static String[] smartBoostLabels = new String[smartBoostValues.length];
    /**
     * Ad display modes saved under LauncherConfig.adDisplay. adModeLabels and adModeDescriptions
     * hold the text for the same index.
     */
    int[] adModeValues = new int[] {
            0,
            1,
    };
    String[] adModeLabels = new String[adModeValues.length];
    String[] adModeDescriptions = new String[adModeValues.length];
    int adMode;
    /**
     * Themes from ThemeManager. themeNames has one more slot than this list because index 0 is the
     * default theme.
     */
    ArrayList<ThemeInfo> themes;
    String[] themeNames;
    /**
     * False while updateSetHomeCheckbox sets the checkbox itself, so homeCheckListener ignores
     * those changes and only a user tap opens the home chooser.
     */
    boolean homeCheckEnabled;
    Handler handler = new Handler();

    private void initViews() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        themeRow = findViewById(R.id.theme);
        themeRow.setOnClickListener(this);
        findViewById(R.id.smart_boost).setOnClickListener(this);
        findViewById(R.id.hidden_apps).setOnClickListener(this);
        findViewById(R.id.wallpaper).setOnClickListener(this);
        findViewById(R.id.personalization).setOnClickListener(this);
        findViewById(R.id.reboot_launcher).setOnClickListener(this);
        findViewById(R.id.control_center).setOnClickListener(this);
        findViewById(R.id.rate_us).setOnClickListener(this);
        findViewById(R.id.check_update).setOnClickListener(this);
        findViewById(R.id.ad_settings).setOnClickListener(this);
        findViewById(R.id.upgrade_to_pro).setOnClickListener(this);
        setHomeCheckbox = (CheckBox) findViewById(R.id.set_home_checkbox);
        setHomeCheckbox.setOnCheckedChangeListener(homeCheckListener);
        findViewById(R.id.notification_setting).setOnClickListener(this);

        TextView view = (TextView) findViewById(R.id.current_version);
        String ver = NetworkUtil.getVersionName(this);
        view.setText(ver);

        themeValue = (TextView)findViewById(R.id.theme_value);
        smartBoostType = (TextView)findViewById(R.id.smart_boost_type);
        adSettingsValue = (TextView)findViewById(R.id.current_ad_settings);
    }

    private void loadThemes() {
        themes = ThemeManager.getInstance().getThemes();
        // With no themes, a reload is requested but the row is hidden. This runs only from
        // onCreate, so the row stays hidden until the screen is created again.
        if (themes == null || themes.size() == 0) {
            ThemeManager.getInstance().reloadThemes();
            themeRow.setVisibility(View.GONE);
        } else {
            themeRow.setVisibility(View.VISIBLE);
            // Example: three themes give four names, with the default theme name at 0 and the
            // theme names at 1 to 3.
            themeNames = new String[themes.size() + 1];
            themeNames[0] = LauncherConfig.defaultTheme;
            for (int i = 0; i < themes.size(); i++) {
                ThemeInfo theme = themes.get(i);
                themeNames[i + 1] = theme.name;
            }
        }
    }

    private void updateThemeName() {
        if (themes == null || themes.size() == 0) {
            return;
        }

        // The stored value is a theme id, not a display name; null means the default theme.
        this.themeName = PrefsHelper.getString(
                this, LauncherConfig.curTheme, null);
        // If the stored id matches no loaded theme, the loop ends without a match and the row
        // keeps its previous text.
        if (this.themeName != null) {
            for (int i = 0; i < themes.size(); i++) {
                ThemeInfo theme = themes.get(i);
                if (themeName.equals(theme.id)) {
                    themeValue.setText(theme.name);
                    break;
                }
            }
        } else {
            themeValue.setText(themeNames[0]);
        }
    }

    private void updateAdModeText() {
        adMode = PrefsHelper.getInt(
                this, LauncherConfig.adDisplay, 0);
        // Values other than 0 and 1 leave the row text as it was.
        if (adMode == 0) {
            adSettingsValue.setText(R.string.setting_ad_1);
        } else if (adMode == 1) {
            adSettingsValue.setText(R.string.setting_ad_2);
        }
    }

    private void updateSmartBoostText() {
        // Reads the stored level, defaulting to 0 (never). A value outside 0 to 5 reaches the
        // default branch and leaves the text unchanged.
        smartBoostLevel = PrefsHelper.getInt(
                this, LauncherConfig.smartBoost, 0);
        switch (smartBoostLevel) {
            case 0:
                smartBoostType.setText(R.string.smart_boost_never);
                break;
            case 1:
                smartBoostType.setText(R.string.smart_boost_60);
                break;
            case 2:
                smartBoostType.setText(R.string.smart_boost_70);
                break;
            case 3:
                smartBoostType.setText(R.string.smart_boost_80);
                break;
            case 4:
                smartBoostType.setText(R.string.smart_boost_90);
                break;
            case 5:
                smartBoostType.setText(R.string.smart_boost_allways);
                break;
            default:
                break;
        }
    }

    private void updateSetHomeCheckbox() {
        // Without the system resolver activity the home chooser cannot be opened, so the whole
        // set-home row is hidden.
        if (!hasHomeResolver()) {
            findViewById(R.id.set_home_frame).setVisibility(View.GONE);
            return;
        }

        // setChecked below would otherwise trigger homeCheckListener and reopen the chooser, so
        // the guard is off until the last line.
        homeCheckEnabled = false;
        String defaultHome = NetworkUtil.getDefaultHomePackage(this);
        // When this app is already the default home, the box is checked and the row hidden, since
        // there is nothing left to set.
        if (getPackageName().equals(defaultHome)) {
            setHomeCheckbox.setChecked(true);
            findViewById(R.id.set_home_frame).setVisibility(View.GONE);
        } else {
            findViewById(R.id.set_home_frame).setVisibility(View.VISIBLE);
            setHomeCheckbox.setChecked(false);
        }
        homeCheckEnabled = true;
    }

    private void hideNotificationSettingIfUnsupported() {
        // Below JELLY_BEAN_MR2 (API 18) the notification setting row is removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            findViewById(R.id.notification_setting).setVisibility(View.GONE);
        }
    }

    private boolean hasHomeResolver() {
        final PackageManager pm = getPackageManager();
        // Checks whether the explicit component android/com.android.internal.app.ResolverActivity
        // exists; resolveActivity returns null when it does not.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(
                new ComponentName("android", "com.android.internal.app.ResolverActivity"));
        final ResolveInfo homeInfo =
                pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return homeInfo != null;
    }

    private void openHomeChooser() {
        // A HOME intent aimed directly at the system resolver brings up the launcher chooser, and
        // NEW_TASK starts it as its own task.
        Intent launchPrefs =
                new Intent(Intent.ACTION_MAIN);
        launchPrefs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchPrefs.addCategory(Intent.CATEGORY_HOME);
        launchPrefs.setComponent(new ComponentName("android",
                "com.android.internal.app.ResolverActivity"));
        startActivity(launchPrefs);

        // Before Lollipop, on devices that DeviceUtil does not report as a custom ROM, this app's
        // ResolverActivity is also started on top of the system chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !DeviceUtil.isCustomRom()) {
            startActivity(new Intent(this, ResolverActivity.class));
        }
    }

    private void openProMarket() {
        // Nothing happens when the Play Store package is not installed.
        if (AppManager.getInstance().isAppInstalled(LauncherConfig.playStorePackage)) {
            Uri uri = Uri.parse("market://details?id=com.syrorel.ilauncherhd.pro");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(LauncherConfig.playStorePackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void openRatePage() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            if (AppManager.getInstance().isAppInstalled(LauncherConfig.playStorePackage)) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(LauncherConfig.playStorePackage);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    CompoundButton.OnCheckedChangeListener homeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!homeCheckEnabled) {
                return;
            }
            if (isChecked) {
                openHomeChooser();
            }
        }
    };

    private void showSmartBoostPicker() {
        // Finds the picker position of the current level; if the level is not in smartBoostValues,
        // the picker starts at 0. Example: level 3 sits at index 3, the smart_boost_80 label.
        int item = 0;
        for (int i = 0; i < smartBoostValues.length; i++) {
            int value = smartBoostValues[i];
            if (smartBoostLevel == value) {
                item = i;
                break;
            }
        }
        SingleSelectActivity.startSingleSelect(this,
                getString(R.string.setting_smart_boost), getString(R.string.smart_boost_description), smartBoostLabels, item,
                smartBoostSelector);
    }


    private void showThemePicker() {
        // This row is visible only when loadThemes found themes, so themes is non-null here.
        // Positions shift by one because themeNames[0] is the default theme, and a null or
        // unmatched themeName selects 0. Example: a themeName equal to themes.get(1).id gives item
        // 2.
        int item = 0;
        if (themeName != null) {
            for (int i = 0; i < themes.size(); i++) {
                ThemeInfo theme = themes.get(i);
                if (theme.id.equals(themeName)) {
                    item = i + 1; //index 0 is the default theme
                    break;
                }
            }
        }
        SingleSelectActivity.startSingleSelect(this,
                getString(R.string.setting_theme), null, themeNames, item,
                themeSelector);
    }

    private void showAdModePicker() {
        // Uses the same lookup as the smart-boost picker. This picker also passes
        // adModeDescriptions as per-row subtitles.
        int item = 0;
        for (int i = 0; i < adModeValues.length; i++) {
            int value = adModeValues[i];
            if (adMode == value) {
                item = i;
                break;
            }
        }

        SingleSelectActivity.startSingleSelectWithSubtitles(this,
                getString(R.string.setting_ad), null, adModeLabels, adModeDescriptions, item,
                adModeSelector);
    }

    AdCallbackBase.Listener adCallback = new AdCallbackBase.Listener() {
    };

    private void checkAndShowAd() {
        Logger.log(TAG, "checkAndShowAd");
        Analytics.logEvent("PREFERENCE_AD_CHECK");
        // last_preference_ad_date holds the yyyy-MM-dd day an ad was last shown. Days are compared
        // as formatted strings in the device's local time, so a new day allows a new ad.
        String lastDate = (String)PrefUtil.get(
                this, "last_preference_ad_date", "");
        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Logger.log(TAG, "checkAndShowAd()  lastDate=" + lastDate + ", date=" + date);
        // Online and already shown today: stop. Offline falls through to the next check, which
        // stops with a no-network event instead.
        if (NetworkUtil.isNetworkAvailable(this) && date.equals(lastDate)) {
            Logger.log(TAG, "checkAndShowAd  today has shown");
            Analytics.logEvent("PREFERENCE_AD_LOAD_IN_INTERVAL");
            return;
        }

        if (!NetworkUtil.isNetworkAvailable(this)) {
            Analytics.logEvent("PREFERENCE_AD_LOAD_NO_NET");
            return;
        }

        // The Facebook interstitial is tried first, and when showInterstitial returns true the
        // AdMob path is skipped. For this path the day is recorded only when the impression
        // callback fires.
        boolean fbShown = InterAdActivity.showInterstitial(this, new NativeAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdClicked(Ad ad) {
                Analytics.logEvent("PREFERENCE_FB_AD_CLICK");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Analytics.logEvent("PREFERENCE_FB_AD_SHOWN");
                PrefUtil.put(PreferenceActivity.this, "last_preference_ad_date", date);
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        if (fbShown) {
            return;
        }

        Analytics.logEvent("PREFERENCE_AD_LOAD");
        // Fallback to a cached AdMob interstitial. When the cache yields none, only
        // PREFERENCE_AD_LOAD_NO_CACHE is logged.
        InterstitialAd interstitialAd = AdManager.getInstance().loadAdmobInterstitialFromCache(this);
        if (interstitialAd != null) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLeftApplication() {
                    Logger.log(TAG, "checkAndShowAd  onAdLeftApplication");
                }

                @Override
                public void onAdClosed() {
                    Logger.log(TAG, "checkAndShowAd  onAdClosed");
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int err) {
                }

                @Override
                public void onAdOpened() {
                    Logger.log(TAG, "checkAndShowAd  onAdOpened");
                    Analytics.logEvent("PREFERENCE_AD_SHOWN");
                }

                @Override
                public void onAdClicked() {
                    Analytics.logEvent("PREFERENCE_AD_CLICK");
                    Logger.log(TAG, "checkAndShowAd  onAdClicked");
                }

                @Override
                public void onAdImpression() {
                    Logger.log(TAG, "checkAndShowAd  onAdShown");
                }
            });
            // Shown only if already loaded. The date is stored right after show(), unlike the
            // Facebook path, which waits for the impression callback.
            if (interstitialAd.isLoaded()) {
                Analytics.logEvent("PREFERENCE_AD_LOADED");
                interstitialAd.show();
                PrefUtil.put(PreferenceActivity.this, "last_preference_ad_date", date);
            }
        } else {
            Analytics.logEvent("PREFERENCE_AD_LOAD_NO_CACHE");
        }
    }

    SingleSelectActivity.ItemSelectListener adModeSelector = new SingleSelectActivity.ItemSelectListener() {
        @Override
        public void onItemSelected(int item) {
            // Indexes at or beyond the value array are ignored. A valid index updates the field
            // and stores the value, and onResume redraws the text later.
            if (item < adModeValues.length) {
                int value = adModeValues[item];
                adMode = value;
                PrefsHelper.putInt(PreferenceActivity.this, LauncherConfig.adDisplay, value);
            }
        }
    };

    SingleSelectActivity.ItemSelectListener smartBoostSelector = new SingleSelectActivity.ItemSelectListener() {
        @Override
        public void onItemSelected(int item) {
            if (item < smartBoostValues.length) {
                int value = smartBoostValues[item];
                // Logs which level was chosen before storing it.
                switch (value) {
                    case 0:
                        Analytics.logEvent("SETTING_SMART_BOOST_NEVER");
                        break;
                    case 1:
                        Analytics.logEvent("SETTING_SMART_BOOST_60");
                        break;
                    case 2:
                        Analytics.logEvent("SETTING_SMART_BOOST_70");
                        break;
                    case 3:
                        Analytics.logEvent("SETTING_SMART_BOOST_80");
                        break;
                    case 4:
                        Analytics.logEvent("SETTING_SMART_BOOST_90");
                        break;
                    case 5:
                        Analytics.logEvent("SETTING_SMART_BOOST_ALLWAYS");
                        break;
                    default:
                        break;
                }
                smartBoostLevel = value;
                PrefsHelper.putInt(PreferenceActivity.this, LauncherConfig.smartBoost, value);
            }
        }
    };

    SingleSelectActivity.ItemSelectListener themeSelector = new SingleSelectActivity.ItemSelectListener() {
        @Override
        public void onItemSelected(int item) {
            // Index 0 means the default theme, stored as null. Otherwise index n maps to
            // themes.get(n - 1), so item 2 is the second loaded theme.
            if (item == 0) {
                themeName = null;
            } else {
                ThemeInfo theme = themes.get(item - 1);
                themeName = theme.id;
            }
            PrefsHelper.putString(PreferenceActivity.this, LauncherConfig.curTheme, themeName);
            // The theme is applied at once as well as saved.
            ThemeManager.getInstance().applyTheme(PreferenceActivity.this, themeName);
        }
    };

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked row id. Most rows log an analytics event first, and screens
        // opened from here slide in from the right.
        int id = v.getId();
        if (id == R.id.theme) {
            Analytics.logEvent("SETTING_ICON_STYLE");
            showThemePicker();
        } else if (id == R.id.wallpaper) {
            Analytics.logEvent("WALLPAPER_CLICK");
            Intent local = new Intent();
            local.setAction("android.intent.action.SET_WALLPAPER");
            startActivity(new Intent(this, WallpaperSettingActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (id == R.id.personalization) {
            startActivity(new Intent(this, PersonalizationActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (id == R.id.upgrade_to_pro) {
            Analytics.logEvent("SETTING_UPGRADE_TO_PRO");
            openProMarket();
        } else if (id == R.id.rate_us) {
            Analytics.logEvent("SETTING_RATE");
            openRatePage();
        } else if (id == R.id.check_update) {
            Analytics.logEvent("SETTING_CHECK_UPDATE");
        } else if (id == R.id.reboot_launcher) {
            Analytics.logEvent("SETTING_RESTART_LAUNCHER");
            // Broadcasts Launcher.RESET_ACTION and then closes this screen.
            sendBroadcast(new Intent(Launcher.RESET_ACTION));
            finish();
        } else if (id == R.id.smart_boost) {
            Analytics.logEvent("SETTING_SMART_BOOST");
            showSmartBoostPicker();
        } else if (id == R.id.hidden_apps) {
            Analytics.logEvent("SETTING_HIDDEN_APPS");
            startActivity(new Intent(this, HiddenAppsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.ad_settings) {
            Analytics.logEvent("SETTING_AD");
            showAdModePicker();
        } else if (id == R.id.notification_setting) {
            Analytics.logEvent("SETTING_NOTIFICATION");
            startActivity(new Intent(this, NotificationSettingActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preference_activity);
        ActivityHelper.setup(this);

        // Labels are filled in the same order as smartBoostValues, so index i names value i.
        smartBoostLabels[0] = getString(R.string.smart_boost_never);
        smartBoostLabels[1] = getString(R.string.smart_boost_60);
        smartBoostLabels[2] = getString(R.string.smart_boost_70);
        smartBoostLabels[3] = getString(R.string.smart_boost_80);
        smartBoostLabels[4] = getString(R.string.smart_boost_90);
        smartBoostLabels[5] = getString(R.string.smart_boost_allways);

        adModeLabels[0] = getString(R.string.setting_ad_1);
        adModeLabels[1] = getString(R.string.setting_ad_2);

        adModeDescriptions[0] = getString(R.string.setting_ad_1_description);
        // The second ad mode has no subtitle.
        adModeDescriptions[1] = null;

        // initViews must run before loadThemes, which uses themeRow. checkAndShowAd runs on every
        // creation, and the once-a-day rule applies inside it.
        initViews();
        loadThemes();
        checkAndShowAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // GuidingState is reset each time the screen comes to the front.
        GuidingState.reset();
        // Every row is re-read from preferences here, so values saved by the picker listeners
        // appear once this screen resumes.
        updateSetHomeCheckbox();
        hideNotificationSettingIfUnsupported();
        updateThemeName();
        updateSmartBoostText();
        updateAdModeText();
    }
}
