/*
 * Runs as a started service that checks once a second, on a Timer thread, whether a home-screen
 * app other than this one owns a foreground process, and then stops itself. onStartCommand fills
 * the static list of other home packages and starts the timer, and onDestroy clears both. Each
 * tick stops the service if GuidingState is no longer active. Otherwise, on a match it posts a
 * message to the Handler, which calls GuidingState.onHomeShown() and then stopSelf().
 */
package com.syrorel.alauncher.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.syrorel.alauncher.view.GuidingState;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuidingService extends Service {
	static String TAG = "GuidingService";
	final private int initialState = 1;
	private int period = 1000;
	private Timer timer;

	/**
	 * Asks the package manager for every activity that answers a MAIN intent with the HOME
	 * category, and keeps their package names without this app's own package, so only another
	 * launcher coming to front counts.
	 */
	final private static List<String> getHomePackagesList(Context ctx) {
		List<String> result = new ArrayList<String>();
		PackageManager pManager = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> list = pManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo r : list) {
			if (!r.activityInfo.packageName.equals(ctx.getPackageName())) {
				result.add(r.activityInfo.packageName);
			}
		}
		return result;
	}

	private static List<String> homePackages;

	/**
	 * Returns true at the first process with foreground importance whose first package name,
	 * pkgList[0], is in the home list; later entries of pkgList are not checked.
	 */
	final private static boolean isHomeForeground(Context c) {
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
		// Read once: onDestroy may clear the field on the main thread while this tick runs.
		List<String> packages = homePackages;
		for (ActivityManager.RunningAppProcessInfo app : appList) {
			if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				// A null list means the service has been torn down, so the answer is false.
				if (packages == null)
					return false;
				if (packages.contains(app.pkgList[0])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * run() executes on the Timer's own thread, so the result goes to the main thread through
	 * handler instead of touching GuidingState directly.
	 */
	class HomeWatchTask extends TimerTask {

		@Override
		public void run() {
			if (!GuidingState.isActive()) {
				stopSelf();
			} else {
				if (isHomeForeground(GuidingService.this)) {
					handler.sendEmptyMessage(initialState);
				}
			}

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
		homePackages = null;
		// cancel() stops future ticks; a tick already running can still post its message.
		timer.cancel();
		timer = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onStartCommand");
		// The static list is built once and kept across repeated start commands until onDestroy
		// clears it.
		if (homePackages == null)
			homePackages = getHomePackagesList(this);
		// This guard keeps a repeated start command from creating a second timer.
		if (timer == null) {
			timer = new Timer();
			// A delay of 0 makes the first check immediate; after that it repeats every period ms,
			// 1000 by default.
			timer.scheduleAtFixedRate(new HomeWatchTask(), 0, period);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This initializer runs while the service is constructed on the main thread, so the
	 * no-argument Handler delivers messages there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case initialState:
				GuidingState.onHomeShown();
				stopSelf();
				break;
			}
		}
	};
}
