package com.quavinia.base.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A programme reminder from the backend, shown once a day between startTime and endTime on the
 * days from startDate to endDate.
 */
public class EpgTip implements Serializable {

    private static final long serialVersionUID = 1L;

    private String content;
    @SerializedName(value = "channel_id", alternate = {"channelId"})
    private String channelId;
    @SerializedName(value = "channel_name", alternate = {"channelName"})
    private String channelName;
    /**
     * Poster image URL.
     */
    private String link;
    /**
     * yyyy-MM-dd.
     */
    @SerializedName(value = "start_date", alternate = {"startdate", "startDate"})
    private String startDate;
    @SerializedName(value = "end_date", alternate = {"enddate", "endDate"})
    private String endDate;
    /**
     * HH:mm.
     */
    @SerializedName(value = "start_time", alternate = {"starttime", "startTime"})
    private String startTime;
    @SerializedName(value = "end_time", alternate = {"endtime", "endTime"})
    private String endTime;
    /**
     * The day (yyyyMMdd) the tip was last shown; kept with the cached list.
     */
    private int showDate;

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getContent() {
        return content;
    }

    /**
     * yyyyMMdd as a number, 0 when missing or unreadable.
     */
    public int getEndDate() {
        return toNumber(endDate);
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * HHmm as a number, as TimeUtil.getHourMinute gives it.
     */
    public int getEndTimeInt() {
        return toNumber(endTime);
    }

    public String getLink() {
        return link;
    }

    public int getShowDate() {
        return showDate;
    }

    public int getStartDate() {
        return toNumber(startDate);
    }

    public String getStartTime() {
        return startTime;
    }

    public int getStartTimeInt() {
        return toNumber(startTime);
    }

    public void setShowDate(int showDate) {
        this.showDate = showDate;
    }

    private static int toNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Integer.valueOf(text.replace("-", "").replace(":", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
