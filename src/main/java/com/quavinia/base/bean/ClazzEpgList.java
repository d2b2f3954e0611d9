package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

//分类节目单: the guides of all channels of one class for one day

public class ClazzEpgList implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "class_id", alternate = {"clazz_id", "clazzId"})
    private String clazzId;
    /**
     * The date may arrive under "epg_time", "date" or "time", as in ChannelEpgList.
     */
    @SerializedName(value = "epg_time", alternate = {"date", "time"})
    private String date;
    /**
     * The first reply carries only the URL of the full list.
     */
    private String url;
    @SerializedName(value = "list", alternate = {"epg_list", "epglist"})
    private List<ChannelEpgList> list;

    public String getClazzId() {
        return clazzId;
    }

    public String getDate() {
        return date;
    }

    public List<ChannelEpgList> getList() {
        return list;
    }

    public String getUrl() {
        return url;
    }

    public void setClazzId(String clazzId) {
        this.clazzId = clazzId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setList(List<ChannelEpgList> list) {
        this.list = list;
    }
}
