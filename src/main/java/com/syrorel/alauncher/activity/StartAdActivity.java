/*
 * Hosts one interstitial ad in an otherwise empty activity that opens and closes without
 * animation. onCreate first finishes any earlier host held in activityRef. It then shows the first
 * entry of the static ads list if that ad is loaded, or finishes at once. The ad listener closes
 * the host on click, close or leaving the app, and launches nextIntent from nextActivity after a
 * close. Five seconds after the ad opens, it finishes adActivity and the current host.
 */
package com.syrorel.alauncher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.syrorel.ilauncher.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StartAdActivity extends Activity {
    static String TAG = StartAdActivity.class.getSimpleName();

    /**
     * Weak so the static field does not keep a finished host alive; closeOldOne and onDestroy
     * clear it.
     */
    private static WeakReference<Activity> activityRef;

    static List<InterstitialAd> ads = new ArrayList<>();
    private static Intent nextIntent;
    private static Activity nextActivity;
    private static Activity adActivity;
    long shownTime = 0;
    /**
     * Bound to the main looper so the delayed close runs on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Finishes the host recorded in activityRef and clears the field; exceptions are caught and
     * logged.
     */
    public  static void  closeOldOne(){
        Logger.log(TAG , "closeOldOne");
        try{
            if(activityRef !=null){
                Logger.log(TAG , "closeOldOne   activityRef="+activityRef);
                Activity lastObj = activityRef.get();
                lastObj.finish();
                activityRef = null;

            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.log(TAG , "closeOldOne   e="+e.toString());
        }
    }
    @Override
    public void finish()
    {
        super.finish();
        // Passing 0, 0 removes the exit animation for every finish path, including those started
        // from the ad listener.
        overridePendingTransition(0,0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            // Closing the previous host before recording this one keeps at most one host tracked.
            closeOldOne();
            activityRef = new WeakReference<Activity>(this);

            // The do/while(false) lets each break skip the rest of the setup after finishing: with
            // an empty list, or when ads.get(0) is not loaded yet, nothing is shown; the entry is
            // read but not removed.
            do {
                if (ads.size() == 0) {
                    finish();
                    break;
                }
                final InterstitialAd anInterstitial = ads.get(0);
                if (!anInterstitial.isLoaded()) {
                    finish();
                    break;
                }

                anInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        Logger.log(TAG, "onAdClicked  finish");
                        finish();
                    }

                    @Override
                    public void onAdClosed() {
                        Logger.log(TAG, "onAdClosed  finish");
                        finish();
                        // The follow-up screen starts only after a close, and only when both
                        // nextIntent and nextActivity are set.
                        if (nextIntent != null && nextActivity != null) {
                            nextActivity.startActivity(nextIntent);
                            nextActivity.overridePendingTransition(0, 0);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                    @Override
                    public void onAdImpression() {
                        Logger.log(TAG, "onAdShown");
                        shownTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.log(TAG, "onAdLeftApplication");
                        Logger.log(TAG, "onAdLeftApplication  finish");
                        finish();
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.log(TAG, "onAdOpened");

                        // 5000 ms after the ad opens, adActivity, if set, is finished and
                        // closeOldOne finishes the host recorded in activityRef.
                        handler.postDelayed(new Runnable() {
                            public void run() {

								if(adActivity !=null)
									adActivity.finish();
                                closeOldOne();
                            }
                        }, 5000);

                    }
                });
                FrameLayout frame = new FrameLayout(this);
                // An empty FrameLayout gives the activity content while the interstitial covers
                // it.
                setContentView(frame);
                anInterstitial.show();
                overridePendingTransition(0, 0);

            } while (false);
        }catch (Exception e){
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        // A newer host may already have taken activityRef; that one is kept.
        if(activityRef !=null && activityRef.get() == this) {

            activityRef = null;
        }
    }
}
