/*
 * Holds a persisted list of channel skip entries and a snapshot of installed packages, both loaded
 * when the singleton is built. findSkipData returns the entry that applies to a channel right now:
 * one that lists the channel id and whose date range and time-of-day window both contain the
 * current moment. setSkipList replaces the in-memory list at once and writes it to DataStore on
 * the shared cache thread pool.
 */
package com.quavinia.base.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ChannelSkipList;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class ChannelSkipManager {
    private static ChannelSkipManager instance;

    private List<InstalledApp> installedApps = new ArrayList<>();

    /**
     * The runnable writes the object passed in, not whatever skipList holds when the task runs.
     */
    private void saveSkipList(final ChannelSkipList skipList) {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("skip_app_list",
                        "skip_app_list_new",
                        skipList);
            }
        });
    }

    /**
     * Lazy singleton. The first call runs the constructor, which reads DataStore and queries
     * PackageManager on the calling thread.
     */
    public static ChannelSkipManager getInstance() {
        if (instance == null) {
            synchronized (ChannelSkipManager.class) {
                if (instance == null) {
                    instance = new ChannelSkipManager();
                }
            }
        }
        return instance;
    }

    private ChannelSkipManager() {
        loadSkipList();
        loadInstalledApps();
    }

    private ChannelSkipList skipList;

    private void loadSkipList() {
        skipList = DataStore.get("skip_app_list", "skip_app_list_new");
    }

    public int getVersion() {
        if (skipList == null) return 0;
        return skipList.getVersion();
    }

    /**
     * Lists packages with no extra flags and records each package name and label. The shared list
     * is cleared and refilled only after the whole scan, so a scan that throws leaves the old
     * contents in place.
     */
    public void loadInstalledApps() {
        Context context = BaseApplication.getContext();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        List<InstalledApp> apps = new ArrayList<>();
        for (PackageInfo pkg : packages) {
            InstalledApp app = new InstalledApp();
            app.setPackageName(pkg.packageName);
            app.setAppName(pkg.applicationInfo.loadLabel(pm).toString());
            apps.add(app);
        }
        installedApps.clear();
        installedApps.addAll(apps);
    }


    public void setSkipList(ChannelSkipList skipList) {
        this.skipList = skipList;
        saveSkipList(skipList);
    }

    /**
     * Reports no cache when the in-memory list exists with version 0, even if the store holds the
     * key. Otherwise it reports whether DataStore has the key.
     */
    public boolean hasCache() {
        if (skipList != null && skipList.getVersion() == 0) return false;
        return DataStore.contains("skip_app_list", "skip_app_list_new");
    }


    /**
     * Returns null in these cases: the channel has no id; the list has no data; the hardware
     * serial equals a fixed value while one of two listed packages is installed; or no entry
     * applies now.
     */
    @Nullable
    public ChannelSkipList.ChannelSkipData findSkipData(LiveChannel currentChannel) {
        if (currentChannel == null || TextUtils.isEmpty(currentChannel.getId())) {
            Logger.info("ChannelSkipManager", "数据为空");
            return null;
        }

        if (skipList == null || !skipList.hasData()) {
            Logger.info("ChannelSkipManager", "数据为空");
            return null;
        }

        if ("dangbei".equals(HWInfoHelper.getInstance().getSerial())) {
            if (installedApps != null && !installedApps.isEmpty()) {
                for (InstalledApp app : installedApps) {
                    String name = app.getPackageName();
                    if (!TextUtils.isEmpty(name)) {
                        if ("com.dangbei.mimir.kslauncher.simple".equals(name)) {
                            return null;
                        } else if ("com.dangbei.mimir.kslauncher".equals(name)) {
                            return null;
                        }
                    }
                }
            }
        }


        // Entries are checked in list order and the first one that applies wins. Before it is
        // returned, the skip list's name is copied onto that entry, which changes the stored
        // object itself.
        String channelId = currentChannel.getId();
        List<ChannelSkipList.ChannelSkipData> list = skipList.getList();
        for (ChannelSkipList.ChannelSkipData data : list) {
            if (data == null || !data.hasChannelData()) continue;
            if (data.getChanneList().contains(channelId)) { // 匹配到当前频道了
                long startDate = data.getStartDate();
                long endDate = data.getEndDate();
                // Start and end dates are compared, inclusively, with the current time divided by
                // 1000, so they are treated as seconds.
                long now = TimeUtil.currentTime() / 1000;
                Logger.info("ChannelSkipManager", "startDate:" + startDate + "  endDate:" + endDate + "  curDate:" + now);
                if (now >= startDate && now <= endDate) {
                    // The daily window is also inclusive: start 3600 and end 7200 match
                    // second-of-day values 3600 through 7200. A matching channel outside its
                    // window does not end the search, so later entries are still tried.
                    long startTime = data.getStartSecondOfDay();
                    long endTime = data.getEndSecondOfDay();
                    long time = TimeUtil.getSecondOfDayNow();
                    if (time >= startTime && time <= endTime) { // 时间在范围内
                        data.setName(skipList.getName());
                        return data;
                    } else {
                        Logger.info("ChannelSkipManager", "时间过期");
                    }
                } else {
                    Logger.info("ChannelSkipManager", "日期过期");
                }
            }
        }
        return null;
    }


    /**
     * Non-static inner class holding one package name and its label, as read by loadInstalledApps.
     */
    public class InstalledApp {
        private String packageName;
        private String appName;

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public String toString() {
            return "LocalApp{" +
                    "name='" + appName + '\'' +
                    ", pkg='" + packageName + '\'' +
                    '}';
        }

        public String getPackageName() {
            return packageName;
        }
    }
}
