package com.quavinia.base.source2;

import java.util.List;

/**
 * What a time-shift request found: the target duration (seconds) to announce, the window's begin
 * and end as the request counts them, and the segments from the time-shift point on.
 */
public class TimeshiftResult {

    private int targetDuration;
    private long beginTime;
    private long endTime;
    private List<SegmentTemp> segments;

    public TimeshiftResult(int targetDuration, long beginTime, long endTime, List<SegmentTemp> segments) {
        this.targetDuration = targetDuration;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.segments = segments;
    }

    public int getTargetDuration() {
        return targetDuration;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<SegmentTemp> getSegments() {
        return segments;
    }
}
