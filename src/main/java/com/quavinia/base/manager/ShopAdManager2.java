package com.quavinia.base.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.bean.ShopADList;

import java.util.List;

/**
 * Looks up shop ads by ad id for the shop live stream (LoopShopEvent): ShopLiveManager names the
 * ad that belongs to the segment now playing. Reads the list that ShopAdManager holds.
 */
public class ShopAdManager2 {
    private static ShopAdManager2 instance;

    public static ShopAdManager2 getInstance() {
        if (instance == null) {
            synchronized (ShopAdManager2.class) {
                if (instance == null) {
                    instance = new ShopAdManager2();
                }
            }
        }
        return instance;
    }

    private ShopAdManager2() {
    }

    /**
     * The ad with this id, provided it lists no channels or lists this channel; null otherwise.
     */
    @Nullable
    public ShopADList.ChannelAD findChannelAd(String shopId, String channelId) {
        if (TextUtils.isEmpty(shopId)) return null;
        ShopADList shopList = ShopAdManager.getInstance().getShopList();
        if (shopList == null || !shopList.hasData()) return null;
        for (ShopADList.ChannelAD ad : shopList.getList()) {
            if (ad == null || !shopId.equals(ad.getId())) continue;
            if (!ad.hasChannelData()) return ad;
            List<String> channelIds = ad.getChannelList();
            if (!TextUtils.isEmpty(channelId) && channelIds.contains(channelId)) {
                return ad;
            }
        }
        return null;
    }
}
