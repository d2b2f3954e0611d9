package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A regional block: in the listed provinces or cities, the listed categories (by name) and
 * "category-channel" entries are removed from the channel list.
 */
public class ShieldData implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "province", alternate = {"province_list"})
    private List<String> provinceList;
    @SerializedName(value = "city", alternate = {"city_list"})
    private List<String> cityList;
    @SerializedName(value = "class", alternate = {"clazz", "class_list"})
    private List<String> clazzList;
    @SerializedName(value = "channel", alternate = {"channel_list"})
    private List<String> channelList;

    public List<String> getChannelList() {
        return channelList;
    }

    public List<String> getCityList() {
        return cityList;
    }

    public List<String> getClazzList() {
        return clazzList;
    }

    public List<String> getProvinceList() {
        return provinceList;
    }
}
