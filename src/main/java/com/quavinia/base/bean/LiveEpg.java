package com.quavinia.base.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.quavinia.base.util.TimeUtil;

import java.io.Serializable;

//直播节目

public class LiveEpg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * yyyy-MM-dd. Entries without a date of their own get the date of their list.
     */
    @SerializedName(value = "date", alternate = {"epg_date"})
    private String date;
    /**
     * HH:mm or HH:mm:ss, GMT+8.
     */
    @SerializedName(value = "start_time", alternate = {"starttime", "startTime"})
    private String startTime;
    @SerializedName(value = "end_time", alternate = {"endtime", "endTime"})
    private String endTime;
    @SerializedName(value = "name", alternate = {"title"})
    private String name;
    /**
     * Seconds since midnight of the start, set by the guide requests.
     */
    private long startTimeIndex;

    public LiveEpg() {
    }

    public LiveEpg(String date, String startTime, String endTime, String name) {
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * End in epoch ms. 0 when the end time is unknown. An end at or before the start (a programme
     * running past midnight) lies on the next day.
     */
    public long getEndMillis() {
        if (TextUtils.isEmpty(endTime)) {
            return 0;
        }
        long end = toMillis(endTime);
        long start = getStartMillis();
        if (end != 0 && end <= start) {
            end += 24 * 60 * 60 * 1000L;
        }
        return end;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * The start as HH:mm:ss, so that TimeUtil.parseDuration reads HH:mm as hours and minutes and
     * not as minutes and seconds.
     */
    public String getStartTimeWithSeconds() {
        return withSeconds(startTime);
    }

    /**
     * Start in epoch ms (date + start time, GMT+8). 0 when either is missing.
     */
    public long getStartMillis() {
        return toMillis(startTime);
    }

    public long getStartTimeIndex() {
        return startTimeIndex;
    }

    /**
     * True when the entry carries its own date.
     */
    public boolean hasData() {
        return !TextUtils.isEmpty(date);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartTimeIndex(long startTimeIndex) {
        this.startTimeIndex = startTimeIndex;
    }

    private long toMillis(String time) {
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(time)) {
            return 0;
        }
        return TimeUtil.parseDate(date + " " + withSeconds(time), "yyyy-MM-dd HH:mm:ss");
    }

    private static String withSeconds(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        return time.split(":").length == 2 ? time + ":00" : time;
    }

    @Override
    public String toString() {
        return "LiveEpg{" +
                "date='" + date + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
