/*
 * Keeps the shop ad list in memory. It is loaded from DataStore when the singleton is built, and
 * written back on the cache thread pool each time updateShopList replaces it. Both findChannelAd
 * lookups return the first ad that matches, either by channel id alone or by ad id checked against
 * a channel.
 */
package com.quavinia.base.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ShopADList;
import com.quavinia.base.util.DataStore;

import java.util.List;

public class ShopAdManager {
    private static ShopAdManager instance;

    public static ShopAdManager getInstance() {
        if (instance == null) {
            synchronized (ShopAdManager.class) {
                if (instance == null) {
                    instance = new ShopAdManager();
                }
            }
        }
        return instance;
    }

    private ShopAdManager() {
        loadFromCache();
    }

    private ShopADList shopList;

    public long getVersion() {
        if (shopList == null) return 0;
        return shopList.getVersion();
    }

    private void loadFromCache() {
        shopList = DataStore.get("shop_list", "shop_list_new");
    }

    /**
     * The task reads shopList when it runs, not when it is queued, so two quick updates may both
     * store the later list.
     */
    private void saveToCache() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("shop_list",
                        "shop_list_new",
                        shopList);
            }
        });
    }

    @Nullable
    public ShopADList getShopList() {
        return shopList;
    }

    /**
     * Checks only the store. The in-memory list may be null or different.
     */
    public boolean hasCache() {
        return DataStore.contains("shop_list", "shop_list_new");
    }

    public void updateShopList(ShopADList list) {
        shopList = list;
        saveToCache();
    }


    // 根据频道找广告
    @Nullable
    public ShopADList.ChannelAD findChannelAd(String channelId) {
        // Ads without channel data are skipped here. The two-argument form instead returns such an
        // ad as a match for any channel. The first ad that lists the id wins.
        if (TextUtils.isEmpty(channelId)) return null;
        if (shopList == null || !shopList.hasData()) return null;

        List<ShopADList.ChannelAD> list = shopList.getList();
        for (ShopADList.ChannelAD ad : list) {
            if (!ad.hasChannelData()) continue;
            List<String> channelIds = ad.getChannelList();
            for (String id : channelIds) {
                if (!TextUtils.isEmpty(id) && id.equals(channelId)) {
                    return ad;
                }
            }
        }
        return null;
    }

    /**
     * Looks up a shop ad by ad id for the shop live stream (LoopShopEvent): ShopLiveManager names
     * the ad that belongs to the segment now playing. The ad with this id, provided it lists no
     * channels or lists this channel; null otherwise.
     */
    @Nullable
    public ShopADList.ChannelAD findChannelAd(String shopId, String channelId) {
        if (TextUtils.isEmpty(shopId)) return null;
        ShopADList list = getShopList();
        if (list == null || !list.hasData()) return null;
        for (ShopADList.ChannelAD ad : list.getList()) {
            if (ad == null || !shopId.equals(ad.getId())) continue;
            if (!ad.hasChannelData()) return ad;
            List<String> channelIds = ad.getChannelList();
            if (!TextUtils.isEmpty(channelId) && channelIds.contains(channelId)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Removes only the stored copy. shopList in memory, and so getVersion, stay unchanged until
     * the next updateShopList.
     */
    public void clearCache(){
        DataStore.remove("shop_list", "shop_list_new");
    }
}
