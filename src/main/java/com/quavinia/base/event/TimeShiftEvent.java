package com.quavinia.base.event;

/**
 * Time-shift to this point in time (epoch ms).
 */
public class TimeShiftEvent {

    private long time;

    public TimeShiftEvent(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
