package com.quavinia.base.util;

import android.media.MediaPlayer;

public class StallDetector {

    private int eventCount = 0;
    private long startTime = 0;
    /**
     * Static, so changing it affects every detector instance.
     */
    public static int timeoutMs = 10 * 1000;
    public StallDetector() {

    }

    /**
     * Returns true once MEDIA_INFO_BUFFERING_START events have kept arriving for longer than
     * timeoutMs since the first one. Rendering start or buffering end clears the timer and the
     * count.
     */
    public boolean checkStall(int type) {
        if (type == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            eventCount++;
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            if (startTime == 0) {
                return false;
            }
            long delta = System.currentTimeMillis() - startTime;
            if (delta > timeoutMs) {
                return true;
            }
        } else if (type == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                || type == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            startTime = 0;
            eventCount = 0;
        }
        return false;
    }

    public void reset() {
        eventCount = 0;
        startTime = 0;
    }

    public int getCount() {
        return eventCount;
    }
}
