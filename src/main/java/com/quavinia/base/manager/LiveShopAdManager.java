package com.quavinia.base.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.LiveShopList;
import com.quavinia.base.util.DataStore;

/**
 * Holds the shop tips that the channel list shows next to shopping channels. The list is kept in
 * DataStore under "live_shop_list".
 */
public class LiveShopAdManager {
    private static LiveShopAdManager instance;

    public static LiveShopAdManager getInstance() {
        if (instance == null) {
            synchronized (LiveShopAdManager.class) {
                if (instance == null) {
                    instance = new LiveShopAdManager();
                }
            }
        }
        return instance;
    }

    private volatile LiveShopList shopList;

    private LiveShopAdManager() {
        Object cached = DataStore.load("live_shop_list");
        if (cached instanceof LiveShopList) {
            shopList = (LiveShopList) cached;
        }
    }

    /** The held list's version, 0 without a list. */
    public long getVersion() {
        LiveShopList list = shopList;
        return list == null ? 0 : list.getVersion();
    }

    /** Takes a new list from the backend and stores it on the cache pool. */
    public void update(final LiveShopList list) {
        shopList = list;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (list == null) {
                    DataStore.remove("live_shop_list", "live_shop_list");
                } else {
                    DataStore.putData("live_shop_list", list);
                }
            }
        });
    }

    /** The first tip for this channel id, or null. */
    @Nullable
    public LiveShopList.LiveShopTip getTipForChannel(String channelId) {
        LiveShopList list = shopList;
        if (TextUtils.isEmpty(channelId) || list == null || list.getList() == null) return null;
        for (LiveShopList.LiveShopTip tip : list.getList()) {
            if (tip == null) continue;
            if (channelId.equals(tip.getChannelId())) {
                return tip;
            }
        }
        return null;
    }
}
