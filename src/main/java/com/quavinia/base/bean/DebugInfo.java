/*
 * Mutable holder for playback figures: two int counters, two long durations and a mode string, set
 * and read through plain accessors with no checks or conversions. Unlike the other beans here it
 * is not Serializable, so it can't be passed where a Serializable is required.
 */
package com.quavinia.base.bean;

public class DebugInfo {

    private int dowloadRate;
    private int playBuffer;
    private long allDuration;
    private long restDuration;
    private String playMode;

    public long getAllDuration() {
        return allDuration;
    }

    public int getDowloadRate() {
        return dowloadRate;
    }

    public int getPlayBuffer() {
        return playBuffer;
    }

    public String getPlayMode() {
        return playMode;
    }

    public long getRestDuration() {
        return restDuration;
    }

    public void setAllDuration(long allDuration) {
        this.allDuration = allDuration;
    }

    public void setDowloadRate(int dowloadRate) {
        this.dowloadRate = dowloadRate;
    }

    public void setPlayBuffer(int playBuffer) {
        this.playBuffer = playBuffer;
    }

    public void setPlayMode(String playMode) {
        this.playMode = playMode;
    }

    public void setRestDuration(long restDuration) {
        this.restDuration = restDuration;
    }
}
