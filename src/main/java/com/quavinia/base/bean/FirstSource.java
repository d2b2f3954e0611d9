package com.quavinia.base.bean;

import java.io.Serializable;

/**
 * The source the user pinned as first source of a channel, and its index in the source list.
 */
public class FirstSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;
    private String channelId;
    private String channelName;
    private String sourceUrl;

    public FirstSource(int index, String channelId, String channelName, String sourceUrl) {
        this.index = index;
        this.channelId = channelId;
        this.channelName = channelName;
        this.sourceUrl = sourceUrl;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getIndex() {
        return index;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }
}
