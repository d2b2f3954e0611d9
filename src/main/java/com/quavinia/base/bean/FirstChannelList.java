/*
 * Gson-filled list of channel entries, each with a channel id and name, a start and end day and a
 * start and end time of day. FirstChannelInfo turns those strings into numbers: days become
 * yyyyMMdd integers that order like the dates, and times go through TimeUtil.parseDuration. For
 * empty or unreadable text the day and time getters return 0.
 */
package com.quavinia.base.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.quavinia.base.util.TimeUtil;

import java.io.Serializable;
import java.util.List;

//首播频道列表

public class FirstChannelList implements Serializable {

    private static final long serialVersionUID = 1L;
    private String version;
    private List<FirstChannelInfo> list;
    public List<FirstChannelInfo> getList() {
        return list;
    }

    public String getVersion() {
        return version;
    }

    public void setList(List<FirstChannelInfo> list) {
        this.list = list;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public static class FirstChannelInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        /**
         * The JSON uses snake_case and run-together keys such as "startday"; these annotations map
         * them onto the camelCase fields.
         */
        @SerializedName(value = "channel_id")
        private String channelId;
        @SerializedName(value = "channel_name")
        private String channelName;
        @SerializedName(value = "endday")
        private String endDate;
        @SerializedName(value = "startday")
        private String startDate;
        @SerializedName(value = "starttime")
        private String startTime;
        @SerializedName(value = "endtime")
        private String endTime;

        public String getChannelId() {
            return channelId;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getEndDate() {
            return endDate;
        }

        public long getEndDateInt() {
            // Empty text returns 0, the same value as unparsable text, so callers can't tell the
            // two apart.
            if (TextUtils.isEmpty(endDate))
                return 0;
            int endDateInt = 0;
            try {
                // Dashes are stripped so yyyy-MM-dd becomes the eight-digit number yyyyMMdd, which
                // fits in an int and orders like the dates; other non-digit text throws
                // NumberFormatException, caught below to give 0.
                endDateInt = Integer.valueOf(endDate.replace("-", ""));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            return endDateInt;
        }

        public String getEndTime() {
            return endTime;
        }

        public long getEndSecondOfDay() {
            if (TextUtils.isEmpty(endTime))
                return 0;
            // The stored text is HH:mm, so ":00" is appended to give HH:mm:ss; for example "08:30"
            // is passed on as "08:30:00".
            return TimeUtil.parseDuration(endTime + ":00");
        }

        public String getId() {
            return id;
        }

        public String getStartDate() {
            return startDate;
        }

        /**
         * Same conversion as getEndDateInt: dashes removed, yyyyMMdd read as a number, and 0 for
         * empty or unparsable text.
         */
        public long getStartDateInt() {
            if (TextUtils.isEmpty(startDate))
                return 0;
            int startDateInt = 0;
            try {
                startDateInt = Integer.valueOf(startDate.replace("-", ""));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            return startDateInt;
        }

        public String getStartTime() {
            return startTime;
        }

        /**
         * Same as getEndSecondOfDay: seconds are appended before parsing, and 0 is returned when
         * empty.
         */
        public long getStartSecondOfDay() {
            if (TextUtils.isEmpty(startTime))
                return 0;
            return TimeUtil.parseDuration(startTime + ":00");
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        /**
         * channelName is left out of this text.
         */
        @Override
        public String toString() {
            return "FirstChannelInfo{" +
                    "id='" + id + '\'' +
                    ", channelId='" + channelId + '\'' +
                    ", startDate='" + startDate + '\'' +
                    ", endDate='" + endDate + '\'' +
                    ", startTime='" + startTime + '\'' +
                    ", endTime='" + endTime + '\'' +
                    '}';
        }
    }


}
