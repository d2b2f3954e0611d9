/*
 * Tracks how much of a replayed program has been played, starting from a base time supplied with
 * the program. setPlayback or setBaseTime first resets all timing. pause and resume then record
 * SystemClock.elapsedRealtime stamps, which getPlayedTime turns into a played position. A base
 * time of 0 turns timing off: pause and resume do nothing, and getPlayedTime returns 0.
 */
package com.quavinia.base.manager;

import android.os.SystemClock;

import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;

public class PlaybackTimer {
    private static PlaybackTimer instance;

    public static PlaybackTimer getInstance() {
        if (instance == null) {
            synchronized (PlaybackTimer.class) {
                if (instance == null) {
                    instance = new PlaybackTimer();
                }
            }
        }
        return instance;
    }

    private PlaybackTimer() {
    }

    private long accumulatedTime;
    private long sessionStartTime;
    private long segmentStartTime;
    private boolean segmentRunning = false;
    private boolean sessionStarted = false;
    private long baseTime;
    private long duration;
    /**
     * Not cleared by reset, so it keeps its value until the next setPlayback.
     */
    private long index;
    private LiveChannel channel;

    private LiveEpg epg;

    /**
     * While a segment runs, this measures up to that segment's start; otherwise it measures up to
     * now. Both are relative to sessionStartTime.
     */
    private long getElapsed() {
        long currentOrSegmentEnd = segmentRunning ? segmentStartTime : SystemClock.elapsedRealtime();
        return currentOrSegmentEnd - sessionStartTime;
    }

    /**
     * setBaseTime runs reset first, and reset clears duration, channel and program, so those
     * fields must be assigned after it.
     */
    public void setPlayback(long index,long baseTime, long duration, LiveChannel channel, LiveEpg epg) {
        setBaseTime(baseTime);
        this.index = index;
        this.duration = duration;

        this.channel = channel;
        this.epg = epg;
    }

    public long getDuration() {
        return duration;
    }

    public String getEpgStartTime(){
        return epg == null ? "00:00" : epg.getStartTime();
    }

    public LiveChannel getChannel() {
        return channel;
    }

    public LiveEpg getEpg() {
        return epg;
    }

    /**
     * Before the session starts, this returns baseTime unchanged. Example: base 5000, first pause
     * at clock 100, resume at 300; the segment is running, so the result is 5000 + 200 = 5200. A
     * pause at 450 adds 150 to accumulatedTime, so at clock 600 the result is 5000 + 500 - 150 =
     * 5350.
     */
    public long getPlayedTime() {
        if(baseTime == 0){
            return 0;
        }else if(!sessionStarted){
            return baseTime;
        }else{
            return baseTime + getElapsed() - (accumulatedTime > 0 ? accumulatedTime : 0);
        }
    }

    public long getIndex() {
        return index;
    }

    public void reset() {
        segmentRunning = false;
        sessionStarted = false;
        baseTime = 0;

        sessionStartTime = 0;
        segmentStartTime = 0;
        accumulatedTime = 0;
        duration = 0;
        channel = null;
        epg = null;
    }

    /**
     * The first call starts the session. When no segment has begun, nothing more happens;
     * otherwise the finished segment's length is added to accumulatedTime.
     */
    public void pause() {
        if (baseTime == 0) {
            return;
        }

        if (!sessionStarted) {
            sessionStartTime = SystemClock.elapsedRealtime();
            sessionStarted = true;
        }
        if (segmentStartTime == 0) {
            return;
        }

        segmentRunning = false;
        long segmentEnd = SystemClock.elapsedRealtime();
        accumulatedTime += segmentEnd - segmentStartTime;
        segmentStartTime = 0;
    }

    public void resume() {
        if (baseTime == 0) {
            return;
        }
        // Repeated resume calls keep the first stamp instead of restarting the segment.
        if (segmentRunning) {
            return;
        }

        segmentRunning = true;
        segmentStartTime = SystemClock.elapsedRealtime();
    }

    public void setBaseTime(long baseTime) {
        reset();
        this.baseTime = baseTime;
    }

    public String getChannelId(){
        return channel == null ? "" : channel.getId();
    }

    public void setEpg(LiveEpg epg) {
        this.epg = epg;
    }

}
