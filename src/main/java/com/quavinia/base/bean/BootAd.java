package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

//开机广告

public class BootAd implements Serializable {

    private static final long serialVersionUID = 1L;

    private long version;
    private String name;
    /**
     * Image URL.
     */
    private String url;
    /**
     * Countdown in seconds.
     */
    private int duration;
    /**
     * Show window, epoch seconds, both ends included.
     */
    @SerializedName(value = "start_time", alternate = {"starttime", "startTime"})
    private long startTime;
    @SerializedName(value = "end_time", alternate = {"endtime", "endTime"})
    private long endTime;
    /**
     * 1: the ad leads to an app; otherwise to an action.
     */
    private int way;
    /**
     * For skip type 4: the category name and the channel's position in it.
     */
    @SerializedName(value = "class_name", alternate = {"clazz_name", "clazzName"})
    private String clazzName;
    private int pos;
    @SerializedName(value = "app", alternate = {"skipApp"})
    private SkipApp skipApp;

    /**
     * OK on the ad leads somewhere only when it names an app or a channel to open.
     */
    public boolean canSkip() {
        return skipApp != null;
    }

    public String getClazzName() {
        return clazzName;
    }

    public int getDuration() {
        return duration;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getName() {
        return name;
    }

    public int getPos() {
        return pos;
    }

    public SkipApp getSkipApp() {
        return skipApp;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUrl() {
        return url;
    }

    public long getVersion() {
        return version;
    }

    public int getWay() {
        return way;
    }

    @Override
    public String toString() {
        return "BootAd{" +
                "version=" + version +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", duration=" + duration +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", way=" + way +
                ", skipApp=" + skipApp +
                '}';
    }
}
