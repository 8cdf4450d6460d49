/*
 * Lets the user turn notification badges on through the system notification-listener settings and
 * choose which apps take part. onResume reads whether NotificationListenService is enabled,
 * mirrors that in the top checkbox and shows or hides the app list. When it finds the service
 * turned off after being on, it clears all badges and broadcasts a refresh. loadApps copies every
 * app from AppManager into the list and asks refreshHandler to redraw. The adapter binds each
 * row's checkbox to NotificationAppFilter, and the filter is saved in onDestroy.
 */
package com.syrorel.alauncher.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.BadgeStore;
import com.syrorel.alauncher.model.NotificationAppFilter;
import com.syrorel.alauncher.service.NotificationListenService;
import com.syrorel.alauncher.view.SafeImageView;
import com.syrorel.ilauncher.ActivityHelper;
import com.syrorel.ilauncherhd.R;

import java.util.ArrayList;

public class NotificationSettingActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = NotificationSettingActivity.class.getSimpleName();

    private ArrayList<AppInfo> apps = new ArrayList<>();
    private ListView listView;
    private AppListAdapter appAdapter;
    private LayoutInflater inflater;

    private CheckBox notificationCheckBox;
    private View appListFrame;

    /**
     * When true, changes to the top checkbox open the system settings. refreshNotificationState
     * sets it to false around its own setChecked calls so those calls do not.
     */
    boolean suppressListener;
    /**
     * Last seen service state. It starts false, so badges are cleared only on an on-to-off change
     * seen within this instance.
     */
    boolean notificationEnabled;
    /**
     * Message code that makes refreshHandler notify the adapter.
     */
    private final int refreshWhat = 1;

    private void initViews() {
        inflater = LayoutInflater.from(this);
        listView = (ListView) findViewById(R.id.list);
        appAdapter = new AppListAdapter();
        listView.setAdapter(appAdapter);
        listView.setDividerHeight(1);

        notificationCheckBox = (CheckBox) findViewById(R.id.set_notification_checkbox);
        notificationCheckBox.setOnCheckedChangeListener(notificationToggleListener);

        appListFrame = findViewById(R.id.app_list_frame);

        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    private void refreshNotificationState() {
        // Below API 18 nothing is read, so notificationEnabled stays false, the list stays hidden
        // and the top checkbox opens nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            suppressListener = false;
            if (NotificationListenService.isEnabled(this)) {
                notificationEnabled = true;
                notificationCheckBox.setChecked(true);
            } else {
                // The service was enabled before and is disabled now, so stored badges are dropped
                // and receivers are told to refresh.
                if (notificationEnabled) {
                    // close this feature, clear all badge
                    BadgeStore.getInstance().clearAll();
                    sendBroadcast(new Intent(NotificationListenService.ACTION_REFRESH_BADGE));
                }
                notificationEnabled = false;
                notificationCheckBox.setChecked(false);
            }
            suppressListener = true;
        }

        updateAppListVisibility();
    }

    private void openNotificationSettings() {
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    CompoundButton.OnCheckedChangeListener notificationToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Either direction opens the system screen, because the service can only be switched
            // there. The checkbox is reset from the real state on the next onResume.
            if (suppressListener) {
                openNotificationSettings();

                // add a tip
                if (isChecked) {
                    // Posted 1500 ms after the settings screen is started; it names the app the
                    // user should enable there.
                    refreshHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String appName = getResources().getString(R.string.app_name);
                            String prompt = String.format(getResources().getString(R.string.open_notification_prompt), appName);
                            Toast.makeText(NotificationSettingActivity.this, prompt, Toast.LENGTH_LONG).show();
                        }
                    }, 1500);
                }
            }
        }
    };

    private void updateAppListVisibility() {
        if (notificationEnabled) {
            appListFrame.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the list's space in the layout.
            appListFrame.setVisibility(View.INVISIBLE);
        }
    }

    private void loadApps() {
        apps.clear();
        ArrayList<AppInfo> allAppList = AppManager.getInstance().getAllApps();
        if (allAppList != null) {
            for (AppInfo ai : allAppList) {
                if (ai.itemType == AppInfo.TYPE_APP) {

                } else if (ai.itemType == AppInfo.TYPE_FOLDER) {

                }

                // Every entry is added, whatever its itemType.
                apps.add(ai);
            }
        }

        // Sent through refreshHandler, so the adapter is notified when the UI thread handles the
        // message.
        refreshHandler.sendEmptyMessage(refreshWhat);
    }

    /**
     * Rows read the apps list directly; getItem and getItemId are not used for binding.
     */
    class AppListAdapter extends BaseAdapter {
        public int getCount() {
            return apps != null ? apps.size() : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        class AppViewHolder {
            public SafeImageView iconView;
            public TextView titleView;
            public CheckBox checkBox;
            public AppInfo appInfo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder vh;
            if (convertView == null) {
                // The listener and tags are set once per inflated row; recycled rows reach them
                // through the holder.
                convertView = inflater.inflate(R.layout.notification_setting_list_item, null);
                vh = new AppViewHolder();
                vh.titleView = (TextView) convertView.findViewById(R.id.app_title);
                vh.iconView = (SafeImageView) convertView.findViewById(R.id.app_icon);
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                vh.checkBox.setOnCheckedChangeListener(appToggleListener);
                vh.checkBox.setTag(vh);
                convertView.setTag(vh);
            } else {
                vh = (AppViewHolder) convertView.getTag();
            }

            AppInfo ai = apps.get(position);
            // appInfo must be set before the setChecked calls below, because setChecked fires
            // appToggleListener, which reads vh.appInfo. If it were set later, a recycled row
            // would write the new row's state to the previous app's package.
            vh.appInfo = ai;
            vh.titleView.setText(ai.title);

            Bitmap icon = ai.icon;
            // The icon falls back from the in-memory bitmap to a stored one, then to a newly
            // generated one.
            if (icon == null) {
                Log.e(TAG, "getView  get stored icon");
                icon = AppInfo.loadIcon(NotificationSettingActivity.this, ai);
            }

            if (icon == null) {
                Log.e(TAG, "getView  generate new icon");
                icon = AppManager.getInstance().createIcon(ai);
            }
            vh.iconView.setImageBitmap(icon);

            if (NotificationAppFilter.getInstance().isEnabled(ai.packageName)) {
                vh.checkBox.setChecked(true);
            } else {
                vh.checkBox.setChecked(false);
            }

            return convertView;
        }
    }

    CompoundButton.OnCheckedChangeListener appToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the row holder set in getView; a missing tag means the box is not one of
            // these rows.
            AppListAdapter.AppViewHolder vh = (AppListAdapter.AppViewHolder) buttonView.getTag();
            if (vh == null) {
                return;
            }

            // NotificationAppFilter.save() is called later, in onDestroy.
            if (isChecked) {
                NotificationAppFilter.getInstance().enable(vh.appInfo.packageName);
            } else {
                NotificationAppFilter.getInstance().disable(vh.appInfo.packageName);
            }
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        // Uses the same slide-out animation as the back button.
        overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
            overridePendingTransition(R.anim.slide_int_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume, which covers returning from the system settings screen.
        refreshNotificationState();
    }

    /**
     * Created as a field on the UI thread, so its messages are handled on that thread.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case refreshWhat:
                    if (apps != null) {
                        appAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.notification_setting_activity);
        ActivityHelper.setup(this);

        initViews();
        // Runs on the UI thread during creation; the redraw arrives through refreshHandler.
        loadApps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Writes the app choices made while this screen was open.
        NotificationAppFilter.getInstance().save();
    }
}
