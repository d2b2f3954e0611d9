package com.quavinia.base.util;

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
     * Returns true once type 701 events have kept arriving for longer than timeoutMs since the
     * first one. Type 3 or 702 clears the timer and the count.
     */
    public boolean checkStall(int type) {
        if (type == 701) {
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
        } else if (type == 3 || type == 702) {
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
