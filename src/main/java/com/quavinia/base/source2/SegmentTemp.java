package com.quavinia.base.source2;

/**
 * One media segment of a time-shift window: its length in seconds and its absolute URL.
 */
public class SegmentTemp {

    private double duration;
    private String url;

    public SegmentTemp(double duration, String url) {
        this.duration = duration;
        this.url = url;
    }

    public double getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }
}
