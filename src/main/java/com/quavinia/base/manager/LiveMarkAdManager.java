package com.quavinia.base.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.LiveMarkADList;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.TimeUtil;

import java.util.List;

/**
 * Holds the corner ads shown over live channels (LiveMarkADView) and their show counts. The list
 * and its counts are kept in DataStore under "live_mark_ad".
 */
public class LiveMarkAdManager {
    private static LiveMarkAdManager instance;

    public static LiveMarkAdManager getInstance() {
        if (instance == null) {
            synchronized (LiveMarkAdManager.class) {
                if (instance == null) {
                    instance = new LiveMarkAdManager();
                }
            }
        }
        return instance;
    }

    private volatile LiveMarkADList adList;

    private LiveMarkAdManager() {
        Object cached = DataStore.load("live_mark_ad");
        if (cached instanceof LiveMarkADList) {
            adList = (LiveMarkADList) cached;
        }
    }

    /** The held list's version, 0 without a list. */
    public long getVersion() {
        LiveMarkADList list = adList;
        return list == null ? 0 : list.getVersion();
    }

    /** Takes a new list from the backend and stores it. */
    public void update(LiveMarkADList list) {
        adList = list;
        persist();
    }

    /**
     * The first ad whose channel list holds this channel id and whose days (startTime..endTime,
     * epoch seconds, 0 = open) include now; or null.
     */
    @Nullable
    public LiveMarkADList.LiveMarkAD getAdForChannel(String channelId) {
        LiveMarkADList list = adList;
        if (TextUtils.isEmpty(channelId) || list == null || list.getList() == null) return null;
        long now = TimeUtil.currentTime() / 1000;
        for (LiveMarkADList.LiveMarkAD ad : list.getList()) {
            if (ad == null) continue;
            if ((ad.getStartTime() > 0 && now < ad.getStartTime()) || (ad.getEndTime() > 0 && now > ad.getEndTime())) {
                continue;
            }
            List<String> channels = ad.getChannelList();
            if (channels != null && channels.contains(channelId)) {
                return ad;
            }
        }
        return null;
    }

    /** Writes the list with its current show counts on the cache pool. */
    public void persist() {
        final LiveMarkADList list = adList;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (list == null) {
                    DataStore.remove("live_mark_ad", "live_mark_ad");
                } else {
                    DataStore.putData("live_mark_ad", list);
                }
            }
        });
    }
}
