/*
 * Keeps one boot advertisement in memory. It is loaded from DataStore when the singleton is first
 * created and replaced by updateBootAd, which writes it back and pre-fetches its image on the
 * cache thread pool. shouldShowBootAd combines the ad's start/end window with a gap of more than
 * five minutes since lastRefreshTime, a public static field that outside code sets.
 */
package com.quavinia.base.manager;

import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.BootAd;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.ImageLoader;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.TimeUtil;

public class BootManager {
    private static BootManager instance;
    private volatile BootAd bootAd;
    /**
     * Compared against SystemClock.elapsedRealtime, so it must hold a device-uptime reading in
     * milliseconds. At 0, the gap check passes once the device has been up for more than five
     * minutes.
     */
    public static long lastRefreshTime = 0;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static long refreshInterval = 5 * 60 * 1000;

    public static BootManager getInstance() {
        if (instance == null) {
            synchronized (BootManager.class) {
                if (instance == null) {
                    instance = new BootManager();
                }
            }
        }
        return instance;
    }

    private BootManager(){
        loadCache();
    }

    private void loadCache() {
        bootAd = DataStore.get("bootad","bootad_new");
        Logger.info("BootManager", "loadCache: " + bootAd);
    }

    @Nullable
    public BootAd getBootAd() {
        if (bootAd == null) {
            return null;
        }
        Logger.info("BootManager", "开机数据:\n" + bootAd);
        return bootAd;
    }

    public long getVersion() {
        if (bootAd == null) {
            return 0;
        }
        return bootAd.getVersion();
    }

    /**
     * Checks the store, not the in-memory field, so this can be true while bootAd is null.
     */
    public boolean hasCachedBootAd() {
        return DataStore.contains("bootad","bootad_new");
    }

    public boolean shouldShowBootAd() {
        if (bootAd == null) {
            Logger.info("BootManager", "数据不存在");
            return false;
        }
        long start = bootAd.getStartTime();
        long end = bootAd.getEndTime();
        // Both window ends are inclusive and in the unit of currentTime()/1000. Example:
        // lastRefreshTime 100000 and elapsedRealtime 350000 give a gap of 250000, which is not
        // over 300000, so the result is false even inside the window.
        long current = TimeUtil.currentTime() / 1000;
        if (start <= current && end >= current) {
            return SystemClock.elapsedRealtime() - lastRefreshTime > refreshInterval;
        } else {
            Logger.info("BootManager", "非法时间");
            return false;
        }
    }

    public void updateBootAd(final BootAd bootAd) {
        if (bootAd == null) {
            return;
        }
        // An ad with the same version as the held one is ignored entirely: no image fetch and no
        // save.
        if (this.bootAd != null) {
            if (this.bootAd.getVersion() == bootAd.getVersion()) {
                return;
            }
        }
        this.bootAd = bootAd;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().fetchBitmap(BootManager.this.bootAd.getUrl(), 1920, 1080);
            }
        });
        // The write runs later on the cache pool, so the stored copy can lag behind the in-memory
        // one for a moment.
        saveBootAd(this.bootAd);
    }

    private void saveBootAd(final BootAd bootAd) {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("bootad","bootad_new",bootAd);
            }
        });
    }

    /**
     * Unlike saveBootAd, the removal runs on the calling thread, so hasCachedBootAd is false as
     * soon as this returns.
     */
    public void clearBootAd() {
        bootAd = null;
        DataStore.remove("bootad","bootad_new");
    }
}
