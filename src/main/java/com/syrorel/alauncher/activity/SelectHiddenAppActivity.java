/*
 * Lists every non-hidden app except the boost and settings items, by title. Tapping one hides it
 * through HiddenAppManager, saves the hidden set, broadcasts RESET_ACTION so the home screen
 * reloads, and closes.
 */
package com.syrorel.alauncher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syrorel.alauncher.model.AppInfo;
import com.syrorel.alauncher.model.AppManager;
import com.syrorel.alauncher.model.HiddenAppManager;

import java.util.ArrayList;

/**
 * Lists the apps shown on the home screen; the one tapped is hidden and the home screen reloads.
 */
public class SelectHiddenAppActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled in the same order as the adapter's titles, so a list position indexes straight into
     * it.
     */
    private final ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ArrayList<String> titles = new ArrayList<String>();
        for (AppInfo info : AppManager.getInstance().getAllApps()) {
            if (info.itemType != AppInfo.TYPE_BOOST && info.itemType != AppInfo.TYPE_SETTINGS) {
                apps.add(info);
                titles.add(info.title);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The home screen's reload reads the in-memory set, which already holds the change. save
        // makes the change last across restarts.
        HiddenAppManager.getInstance().addHiddenApp(apps.get(position));
        HiddenAppManager.getInstance().save();
        sendBroadcast(new Intent(Launcher.RESET_ACTION));
        finish();
    }
}
