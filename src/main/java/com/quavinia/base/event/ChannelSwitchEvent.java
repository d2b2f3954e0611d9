/*
 * Carries a LiveChannel and an int from value, both set only in the constructor and read back
 * through the two getters.
 */
package com.quavinia.base.event;

import com.quavinia.base.bean.LiveChannel;

public class ChannelSwitchEvent {

    private LiveChannel liveChannel;
    private int from;

    public ChannelSwitchEvent(int from, LiveChannel liveChannel) {
        this.from = from;
        this.liveChannel = liveChannel;
    }

    public int getFrom() {
        return from;
    }

    public LiveChannel getLiveChannel() {
        return liveChannel;
    }
}
