package com.quavinia.base.event;

/**
 * Play the source at this position of the current channel's source list.
 */
public class PlaySourceEvent {

    private int positon;

    public PlaySourceEvent(int positon) {
        this.positon = positon;
    }

    public int getPositon() {
        return positon;
    }
}
