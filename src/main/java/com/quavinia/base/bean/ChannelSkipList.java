/*
 * A versioned list of channel notices as Gson reads it; the entries may arrive under "data" or
 * "list". Each entry carries its channels, a date window in longs and a daily window as text that
 * getStartSecondOfDay and getEndSecondOfDay turn into seconds since midnight.
 */
package com.quavinia.base.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.quavinia.base.util.TimeUtil;

import java.io.Serializable;
import java.util.List;

//禁播频道跳转列表

public class ChannelSkipList implements Serializable {

    private static final long serialVersionUID = 1L;

    private int version;
    private String name;
    @SerializedName(value = "data", alternate = {"list"})
    private List<ChannelSkipData> list;

    public ChannelSkipList() {
    }

    /**
     * Leaves the list null, so hasData() is false until one is set.
     */
    public ChannelSkipList(int version) {
        this.version = version;
    }

    public List<ChannelSkipData> getList() {
        return list;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    /**
     * A null list and an empty one both count as no data.
     */
    public boolean hasData() {
        return list != null && !list.isEmpty();
    }

    /**
     * A notice shown on the listed channels inside a date window (epoch seconds) and a daily time
     * window (HH:mm or HH:mm:ss), offering the app that carries them.
     */
    public static class ChannelSkipData implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        /**
         * Any of three keys fills it; hasChannelData treats null and empty alike.
         */
        @SerializedName(value = "channel", alternate = {"channels", "channel_list"})
        private List<String> channeList;
        @SerializedName(value = "start_date", alternate = {"startdate", "startDate"})
        private long startDate;
        @SerializedName(value = "end_date", alternate = {"enddate", "endDate"})
        private long endDate;
        @SerializedName(value = "start_time", alternate = {"starttime", "startTime"})
        private String startTime;
        @SerializedName(value = "end_time", alternate = {"endtime", "endTime"})
        private String endTime;
        @SerializedName(value = "app", alternate = {"skipApp"})
        private SkipApp skipApp;

        public List<String> getChanneList() {
            return channeList;
        }

        public long getEndDate() {
            return endDate;
        }

        /**
         * End of the daily window in seconds since midnight.
         */
        public long getEndSecondOfDay() {
            return toSeconds(endTime);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public SkipApp getSkipApp() {
            return skipApp;
        }

        public long getStartDate() {
            return startDate;
        }

        /**
         * Start of the daily window in seconds since midnight.
         */
        public long getStartSecondOfDay() {
            return toSeconds(startTime);
        }

        public boolean hasChannelData() {
            return channeList != null && !channeList.isEmpty();
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * An empty or null time gives 0, the start of the day.
         */
        private static long toSeconds(String time) {
            if (TextUtils.isEmpty(time)) {
                return 0;
            }
            // A two-part time gets ":00" added, so "20:30" is read as 20 h 30 min rather than as
            // minutes and seconds; a three-part time passes as it is.
            return TimeUtil.parseDuration(time.split(":").length == 2 ? time + ":00" : time);
        }
    }
}
