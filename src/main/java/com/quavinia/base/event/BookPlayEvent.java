package com.quavinia.base.event;

import com.quavinia.base.bean.LiveChannel;

/**
 * The user accepted a booking reminder: the booked channel is played.
 */
public class BookPlayEvent {

    private LiveChannel liveChannel;

    public BookPlayEvent(LiveChannel liveChannel) {
        this.liveChannel = liveChannel;
    }

    public LiveChannel getLiveChannel() {
        return liveChannel;
    }
}
