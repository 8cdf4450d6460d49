/*
 * Application that stores itself as a static instance. Only in the app's own process, and never in
 * the Audience Network ads process, it initializes the Facebook SDK and Audience Network,
 * activates app events, loads the launcher channel, runs startup, and loads screen sizes and
 * transition effect names.
 */
package com.syrorel.alauncher.app;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.syrorel.alauncher.model.TransitionEffect;
import com.syrorel.ilauncher.AppContextHolder;
import com.syrorel.ilauncher.AppStartup;
import com.syrorel.ilauncher.AudienceNetworkInitializer;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncher.NetworkUtil;
import com.syrorel.ilauncher.ScreenDimens;

public class LaucherApplication extends Application {

	static LaucherApplication instance;

	public static LaucherApplication getInstance() {
		return instance;
	}

	public void setReady(Boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Changed only through setReady; nothing here sets it.
	 */
	boolean ready;

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before the process checks, so getInstance works in every process.
		instance = this;

		AppContextHolder.init(this);
        String process = NetworkUtil.getProcessName(this);
        String pkg = this.getPackageName();
        Logger.debug("LaucherApplication", "onCreate  process="+process+", pkg="+pkg);

		// A null process name counts as the main process and goes on to full initialization.
		if (process != null && !pkg.equals(process)) {

			Logger.debug("LaucherApplication", "onCreate  not main process, return");

			return;
		}
		if (AudienceNetworkAds.isInAdsProcess(this)) {

			return;
		}

        AudienceNetworkInitializer.initialize(this);

		FacebookSdk.sdkInitialize(getApplicationContext());

		AppEventsLogger.activateApp(this);

		LauncherConfig.loadChannelFromManifest(this);

		AppStartup.init();

		ScreenDimens.init(getApplicationContext());

		TransitionEffect.loadEffectNames();

	}
}
