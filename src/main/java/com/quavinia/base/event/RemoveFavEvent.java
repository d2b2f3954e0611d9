package com.quavinia.base.event;

import com.quavinia.base.bean.LiveChannel;

/**
 * This channel was removed from the favourites.
 */
public class RemoveFavEvent {

    private LiveChannel liveChannel;

    public RemoveFavEvent(LiveChannel liveChannel) {
        this.liveChannel = liveChannel;
    }

    public LiveChannel getLiveChannel() {
        return liveChannel;
    }
}
