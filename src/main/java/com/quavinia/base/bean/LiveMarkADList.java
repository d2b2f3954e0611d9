/*
 * Models the corner-ad reply: a version and a list of ads, each with its image, size, screen
 * position, show timing, channel list and an optional app to jump to. Gson fills the fields by
 * name and accepts several key spellings. The nested ads are Serializable too, so the whole list
 * can be written with Java serialization.
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

//角标广告列表

public class LiveMarkADList implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored copies loadable after compatible changes such as added
     * fields.
     */
    private static final long serialVersionUID = 1L;

    private long version;
    /**
     * Gson reads the array from either "data" or "list"; when writing it uses "data".
     */
    @SerializedName(value = "data", alternate = {"list"})
    private List<LiveMarkAD> list;

    public List<LiveMarkAD> getList() {
        return list;
    }

    public long getVersion() {
        return version;
    }

    /**
     * False when the key was missing (null) or held an empty array.
     */
    public boolean hasData() {
        return list != null && !list.isEmpty();
    }

    /**
     * A corner ad over the listed channels. It appears startShowTime ms after the channel starts,
     * stays duration ms, hides interval ms, and is shown at most showTime times (hasShowTime
     * counts them and is kept with the cached list). startTime/endTime (epoch seconds) bound the
     * days it runs.
     */
    public static class LiveMarkAD implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        /**
         * Image URL (png/jpg or gif).
         */
        private String url;
        private int type;
        private int width;
        private int height;
        /**
         * Position keys may come as snake case, camel case or a bare x/y.
         */
        @SerializedName(value = "pos_x", alternate = {"posX", "x"})
        private int posX;
        @SerializedName(value = "pos_y", alternate = {"posY", "y"})
        private int posY;
        @SerializedName(value = "start_show_time", alternate = {"startShowTime"})
        private long startShowTime;
        private long duration;
        private long interval;
        @SerializedName(value = "show_time", alternate = {"showTime"})
        private int showTime;
        /**
         * Has no alternate names, so it is read only from a "hasShowTime" key; setHasShowTime is
         * the one setter in the ad.
         */
        private int hasShowTime;
        @SerializedName(value = "start_time", alternate = {"starttime", "startTime"})
        private long startTime;
        @SerializedName(value = "end_time", alternate = {"endtime", "endTime"})
        private long endTime;
        /**
         * Null when none of the three channel keys was present.
         */
        @SerializedName(value = "channel", alternate = {"channels", "channel_list"})
        private List<String> channelList;
        @SerializedName(value = "app", alternate = {"skipApp"})
        private SkipApp skipApp;

        /**
         * OK on the ad opens something only when it names an app.
         */
        public boolean canSkip() {
            // True for any non-null app, whatever its fields hold.
            return skipApp != null;
        }

        public List<String> getChannelList() {
            return channelList;
        }

        public long getDuration() {
            return duration;
        }

        public long getEndTime() {
            return endTime;
        }

        public int getHasShowTime() {
            return hasShowTime;
        }

        public int getHeight() {
            return height;
        }

        public String getId() {
            return id;
        }

        public long getInterval() {
            return interval;
        }

        public String getName() {
            return name;
        }

        public int getPosX() {
            return posX;
        }

        public int getPosY() {
            return posY;
        }

        public int getShowTime() {
            return showTime;
        }

        public SkipApp getSkipApp() {
            return skipApp;
        }

        public long getStartShowTime() {
            return startShowTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        /**
         * The only field changed after parsing; everything else stays as Gson filled it.
         */
        public void setHasShowTime(int hasShowTime) {
            this.hasShowTime = hasShowTime;
        }
    }
}
