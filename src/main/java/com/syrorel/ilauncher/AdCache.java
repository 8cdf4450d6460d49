/*
 * Base class for ad caches that keep up to maxCount entries in cacheList and refill them through a
 * subclass's refreshCache. refreshCache runs on the main thread, because refreshTask is posted to
 * a Handler on the main looper. configure must be called first to set maxCount and the pool of ad
 * unit IDs; until then maxCount is 0, so checkNeedToRefresh never schedules anything. Subclasses
 * take one ID per request from getOrderedAdId and add or drop entries with addCache and
 * removeCache, which hold lock.
 */
package com.syrorel.ilauncher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class AdCache {

    private static String TAG = "BaseAdCache";

    protected Context context;
    protected List<Object> cacheList = new ArrayList<Object>();
    protected List<String> adIdsPool = new ArrayList<String>();
    protected Object lock = new Object();
    /**
     * -1 means no start has been chosen yet; getOrderedAdId then picks a random start and moves
     * one step on after each pick.
     */
    protected int adIdIndex = -1;
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected int maxCount;

    /**
     * The IDs are copied into the existing pool list, so later changes to the caller's list do not
     * reach it; an adIdIndex past the end of a smaller new pool wraps to 0 on the next ordered
     * pick.
     */
    public void configure(int maxCount, List<String> adIdsPool) {
        this.maxCount = maxCount;
        this.adIdsPool.clear();
        this.adIdsPool.addAll(adIdsPool);
    }

    protected Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued run of this task before refreshing, so a refresh that
            // reschedules itself does not leave duplicates queued.
            handler.removeCallbacks(refreshTask);
            refreshCache();
        }

    };

    public AdCache(Context ctx) {
        context = ctx;
    }

    protected abstract void refreshCache();

    public abstract long getRefreshIntervalMillis();

    public void checkNeedToRefresh(boolean delay) {
        Logger.log(TAG, "checkNeedToReflesh()  maxCount=" + maxCount + ", cacheList.size()=" + cacheList.size());
        // Nothing is scheduled once the cache holds maxCount entries, and entries still loading
        // count toward this.
        if (cacheList.size() < maxCount) {
            // true replaces any queued refresh with one 100 ms away; false adds another refresh
            // after getRefreshIntervalMillis and leaves queued ones in place.
            if (delay) {
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 100);
            } else {
                handler.postDelayed(refreshTask, getRefreshIntervalMillis());
            }
        }
    }

    protected void addCache(Object cache) {
        Logger.log(TAG, "addCache() ");
        synchronized (lock) {
            cacheList.add(cache);
        }
    }

    protected void removeCache(Object cache) {
        Logger.log(TAG, "removeCache() ");
        synchronized (lock) {
            cacheList.remove(cache);
        }
    }

    public String getRandomAdId() {
        String ret = null;
        if (adIdsPool == null || adIdsPool.size() == 0) {
            Logger.log(TAG, "getRandomAdId()  adIdsPool=null");
        } else {
            Logger.log(TAG, "getRandomAdId()  adIdsPool.size()=" + adIdsPool.size());
            if (adIdsPool.size() == 1) {
                ret = adIdsPool.get(0);
            } else {
                Random random = new Random();
                int idx = random.nextInt(adIdsPool.size());
                Logger.log(TAG, "getRandomAdId()  index=" + idx);
                ret = adIdsPool.get(idx);
                Logger.log(TAG, "getRandomAdId()  id=" + ret);
            }
        }
        return ret;
    }

    protected String getOrderedAdId() {
        String ret = null;
        if (adIdsPool == null || adIdsPool.size() == 0) {
            Logger.log(TAG, "getOrderedAdId()  adIdsPool=null");
        } else {
            // The pool is walked as a ring from a random start: with three IDs and a start of 2,
            // calls return IDs 2, 0, 1, 2 and so on, because the index is bumped after each pick
            // and reset to 0 once it reaches the size.
            if (adIdIndex == -1) {
                Random r = new Random();
                adIdIndex = r.nextInt(adIdsPool.size());
            }
            if (adIdIndex >= adIdsPool.size())
                adIdIndex = 0;
            Logger.log(TAG, "getOrderedAdId()  mAdIdIndex=" + adIdIndex);
            ret = adIdsPool.get(adIdIndex);

            adIdIndex++;
        }
        return ret;
    }
}
