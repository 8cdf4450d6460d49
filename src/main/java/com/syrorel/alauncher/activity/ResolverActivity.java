/*
 * Shows a tappable hint on keeping this launcher as home and starts GuidingState. A tap finishes
 * the screen, and so does any resume once the guide is no longer active.
 */
package com.syrorel.alauncher.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrorel.alauncher.view.GuidingState;
import com.syrorel.ilauncherhd.R;

/**
 * The guide shown over the home chooser: how to keep this launcher as home. It starts the guide
 * and closes once a tap or a home app ends it.
 */
public class ResolverActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView hint = new TextView(this);
        hint.setText(R.string.set_home_hint);
        hint.setTextSize(18);
        hint.setPadding(48, 48, 48, 48);
        hint.setOnClickListener(this);
        setContentView(hint);
        GuidingState.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, so coming back after the guide has ended closes this
        // screen.
        if (!GuidingState.isActive()) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
