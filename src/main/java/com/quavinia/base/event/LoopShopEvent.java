package com.quavinia.base.event;

/**
 * A shop live stream moved on to the ad with this id on this channel.
 */
public class LoopShopEvent {

    private String shopId;
    private String channelId;

    public LoopShopEvent(String shopId, String channelId) {
        this.shopId = shopId;
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getShopId() {
        return shopId;
    }
}
