package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The daily time ranges in which the periodic requests may ask the backend again. Version 0 is
 * the empty list that 205 or a first failure installs.
 */
public class RequestTimeList implements Serializable {

    private static final long serialVersionUID = 1L;

    private int version;
    @SerializedName(value = "data", alternate = {"list"})
    private List<TimeRange> list;

    public RequestTimeList() {
    }

    public RequestTimeList(int version) {
        this.version = version;
    }

    public List<TimeRange> getList() {
        return list;
    }

    public int getVersion() {
        return version;
    }

    public boolean hasData() {
        return list != null && !list.isEmpty();
    }

    /**
     * From start to end (HH:mm, GMT+8), both included.
     */
    public static class TimeRange implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName(value = "start", alternate = {"start_time", "startTime"})
        private String start;
        @SerializedName(value = "end", alternate = {"end_time", "endTime"})
        private String end;

        public String getEnd() {
            return end;
        }

        public String getStart() {
            return start;
        }
    }
}
