package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A download-mode rule: the categories (by name) and "category_channel" entries that play in the
 * opposite mode of DModeList's way.
 */
public class DMode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The way values: 1 plays one source at a time, 2 downloads several sources at once.
     */
    public static final int SingleMode = 1;
    public static final int MultiMode = 2;

    @SerializedName(value = "class", alternate = {"clazz", "class_list"})
    private List<String> clazzList;
    @SerializedName(value = "class_channel", alternate = {"channel", "channel_list"})
    private List<String> channelList;

    public List<String> getChannelList() {
        return channelList;
    }

    public List<String> getClazzList() {
        return clazzList;
    }
}
