/*
 * Carries the channel whose live play began to subscribers; the channel is passed through
 * unchecked and never changes.
 */
package com.quavinia.base.event;

import com.quavinia.base.bean.LiveChannel;

/**
 * Live play of this channel started.
 */
public class PlayStartEvent {

    private LiveChannel liveChannel;

    public PlayStartEvent(LiveChannel liveChannel) {
        this.liveChannel = liveChannel;
    }

    public LiveChannel getLiveChannel() {
        return liveChannel;
    }
}
