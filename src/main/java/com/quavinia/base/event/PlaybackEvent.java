/*
 * Carries a LiveChannel, a LiveEpg and three long time values: time, startTime and endTime. Every
 * field has both a getter and a setter, so any holder of the event can change it after it is
 * built.
 */
package com.quavinia.base.event;

import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;

public class PlaybackEvent {

    private LiveChannel liveChannel;
    private LiveEpg liveEpg;
    private long time;
    private long startTime;
    private long endTime;

    /**
     * Parameter order is startTime, then time, then endTime, which differs from the field order,
     * so arguments must follow the parameters, not the declarations.
     */
    public PlaybackEvent(LiveChannel liveChannel, LiveEpg liveEpg, long startTime, long time, long endTime) {
        this.liveChannel = liveChannel;
        this.startTime = startTime;
        this.liveEpg = liveEpg;
        this.time = time;
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public LiveChannel getLiveChannel() {
        return liveChannel;
    }

    public LiveEpg getLiveEpg() {
        return liveEpg;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTime() {
        return time;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setLiveChannel(LiveChannel liveChannel) {
        this.liveChannel = liveChannel;
    }

    public void setLiveEpg(LiveEpg liveEpg) {
        this.liveEpg = liveEpg;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
