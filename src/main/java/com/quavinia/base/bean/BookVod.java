/*
 * Serializable pair of a live channel and one guide entry from it; getChannelId reaches the id
 * through the channel.
 */
package com.quavinia.base.bean;

import java.io.Serializable;

public class BookVod implements Serializable {

    private static final long serialVersionUID = 1L;

    private LiveChannel liveChannel;
    private LiveEpg liveEpg;

    public String getChannelId() {
        // With no channel set the id is an empty string rather than null, so callers can compare
        // it directly.
        if (liveChannel == null) {
            return "";
        }
        return liveChannel.getId();
    }

    public LiveChannel getLiveChannel() {
        return liveChannel;
    }

    public LiveEpg getLiveEpg() {
        return liveEpg;
    }

    public void setLiveChannel(LiveChannel liveChannel) {
        this.liveChannel = liveChannel;
    }

    public void setLiveEpg(LiveEpg liveEpg) {
        this.liveEpg = liveEpg;
    }
}
