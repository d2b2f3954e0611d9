/*
 * Keeps one process-wide copy of the exit data, read from DataStore under "exit_data" /
 * "exit_data_new" when the singleton is first built, and hands out its fields with fallbacks when
 * it is absent. setExitData replaces the in-memory copy at once and writes it back on the cache
 * thread pool. preloadVodUrls schedules a walk over the nested app and VOD lists on the
 * application handler and passes each non-empty URL to ImageLoader. hasExitData and clearExitData
 * work on the stored entry, not on the field.
 */
package com.quavinia.base.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ExitData;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.ImageLoader;

/**
 * 退出数据管理器
 * 单例模式，管理退出数据
 */
public class ExitDataManager {

    /**
     * Loaded once in the constructor and replaced only by setExitData; the delayed preload task
     * reads whatever it holds when the task fires.
     */
    private ExitData exitData;
    private static ExitDataManager instance = null;

    private ExitDataManager() {
        loadExitData();
    }

    /**
     * The first call builds the instance, which reads DataStore on the calling thread inside the
     * class lock.
     */
    public static ExitDataManager getInstance() {
        if (instance == null) {
            synchronized (ExitDataManager.class) {
                if (instance == null) {
                    instance = new ExitDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * 从DataStore加载退出数据
     */
    private void loadExitData() {
        exitData = DataStore.get("exit_data", "exit_data_new");
    }

    /**
     * 获取退出数据
     * @return 退出数据，可能为null
     */
    @Nullable
    public ExitData getExitData() {
        return exitData;
    }

    /**
     * 读取二维码URL
     * @return 二维码URL，没有退出数据时为空字符串
     */
    public String getQrUrl() {
        // With no data loaded, callers get "" rather than null.
        if (null != exitData) {
            return exitData.getQrUrl();
        }
        return "";
    }

    /**
     * 获取版本号
     * @return 版本号，默认为"0"
     */
    public String getVersion() {
        // "0" stands in for the version when nothing is loaded.
        if (null == exitData) {
            return "0";
        }
        return exitData.getVersion();
    }

    /**
     * 是否有退出数据
     * @return true表示有退出数据
     */
    public boolean hasExitData() {
        // Asks DataStore directly, so right after setExitData, before the pool has run the write,
        // this can still report the earlier stored state.
        return DataStore.contains("exit_data", "exit_data_new");
    }

    /**
     * 延迟预加载所有VOD数据中的URL
     * 在10秒后执行预加载
     */
    public void preloadVodUrls() {
        // The field is read when the task runs, not when it is posted, so a setExitData within the
        // 10 seconds changes what gets preloaded.
        BaseApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (exitData == null || exitData.getList() == null || exitData.getList().isEmpty()) {
                        return;
                    }

                    // 遍历所有应用数据
                    for (ExitData.ExitAppData appData : exitData.getList()) {
                        if (appData == null || appData.getList() == null || appData.getList().isEmpty()) {
                            continue;
                        }

                        // 遍历应用下的所有VOD数据，预加载URL
                        for (ExitData.ExitVodData vodData : appData.getList()) {
                            if (vodData == null || TextUtils.isEmpty(vodData.getUrl())) {
                                continue;
                            }
                            ImageLoader.getInstance().preload(vodData.getUrl());
                        }
                    }
                } catch (Exception e) {
                    // Any exception here ends the remaining preloads of this run.
                    e.printStackTrace();
                }
            }
        }, 10000L); // 延迟10秒
    }

    /**
     * 保存退出数据到DataStore
     * @param exitData 退出数据
     */
    private void saveExitData(final ExitData exitData) {
        // The write runs off the caller thread; the captured parameter is what gets stored, even
        // if the field is replaced again before the write runs.
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("exit_data", "exit_data_new", exitData);
            }
        });
    }

    public void setExitData(ExitData exitData) {
        // The field is set before saving, so getters return the new data at once.
        this.exitData = exitData;
        saveExitData(exitData);
    }

    /**
     * 清除已保存的退出数据
     */
    public void clearExitData() {
        // The in-memory copy is left as it is, so the getters keep returning it after this call.
        DataStore.remove("exit_data", "exit_data_new");
    }
}
