/*
 * Parses the channel-list shopping labels: a version and per-channel label entries with name and
 * colour, read by Gson from "data" or "list".
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

//频道列表中的购物标签

public class LiveShopList implements Serializable {

    /**
     * A fixed UID keeps serialized copies of the list readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private long version;
    @SerializedName(value = "data", alternate = {"list"})
    private List<LiveShopTip> list;

    public List<LiveShopTip> getList() {
        return list;
    }

    public long getVersion() {
        return version;
    }

    /**
     * True only when the array was present and non-empty.
     */
    public boolean hasData() {
        return list != null && !list.isEmpty();
    }

    /**
     * The label shown beside a channel in the channel list.
     */
    public static class LiveShopTip implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Accepts "channel_id" or "channelId"; the other fields use their own names only.
         */
        @SerializedName(value = "channel_id", alternate = {"channelId"})
        private String channelId;
        private String name;
        /**
         * Background colour, "#RRGGBB" or "#AARRGGBB".
         */
        private String color;

        public String getChannelId() {
            return channelId;
        }

        public String getColor() {
            return color;
        }

        public String getName() {
            return name;
        }
    }
}
