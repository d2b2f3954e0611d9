package com.quavinia.base.event;

import com.quavinia.base.bean.ChannelEpgList;

/**
 * The programme guide of one channel and day has been loaded. The list may be null.
 */
public class EpgUpdateEvent {

    private String channelId;
    private String date;
    private ChannelEpgList channelEpgList;

    public EpgUpdateEvent(String channelId, String date, ChannelEpgList channelEpgList) {
        this.channelId = channelId;
        this.date = date;
        this.channelEpgList = channelEpgList;
    }

    public ChannelEpgList getChannelEpgList() {
        return channelEpgList;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getDate() {
        return date;
    }
}
