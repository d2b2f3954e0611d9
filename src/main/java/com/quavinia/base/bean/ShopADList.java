/*
 * Parses the shopping-ad reply: a version and a list of ChannelAD entries, each an image URL with
 * its pixel size and the channels it targets. Both levels test for emptiness the same way, with
 * hasData on the list and hasChannelData per ad.
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

//购物广告列表

public class ShopADList implements Serializable {

    private static final long serialVersionUID = 1L;

    private long version;
    /**
     * Filled from "data" or "list"; null if neither key is present.
     */
    @SerializedName(value = "data", alternate = {"list"})
    private List<ChannelAD> list;

    public List<ChannelAD> getList() {
        return list;
    }

    public long getVersion() {
        return version;
    }

    public boolean hasData() {
        return list != null && !list.isEmpty();
    }

    /**
     * A shop ad shown at the bottom of the listed channels, width x height pixels.
     */
    public static class ChannelAD implements Serializable {

        private static final long serialVersionUID = 1L;

        private String id;
        /**
         * Image URL (png/jpg or gif).
         */
        private String url;
        private int width;
        private int height;
        /**
         * Any of "channel", "channels" or "channel_list" fills it.
         */
        @SerializedName(value = "channel", alternate = {"channels", "channel_list"})
        private List<String> channelList;

        public List<String> getChannelList() {
            return channelList;
        }

        public int getHeight() {
            return height;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        /**
         * False for a missing or empty channel array, e.g. "channels": [] gives false.
         */
        public boolean hasChannelData() {
            return channelList != null && !channelList.isEmpty();
        }
    }
}
