/*
 * Gson-filled guide listing for one channel. The date, channel id, url and entries come from JSON,
 * and each read of the entries first copies this listing's date onto them. The entries are the
 * same objects the list holds, so the date stays on them after getList returns.
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ChannelEpgList implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "epg_time", alternate = {"date", "time"})
    private String date;

    @SerializedName(value = "channel_id")
    private String channelId;

    private String url;

    @SerializedName(value = "epg_list", alternate = {"epglist", "list"})
    private List<LiveEpg> list;


    public String getChannelId() {
        return channelId;
    }

    public String getDate() {
        return date;
    }

    public List<LiveEpg> getList() {

        // Walks the entries in order and stops at the first whose hasData() is true, so only
        // entries before it get this listing's date and later ones keep their own.
        if (list != null && list.size() > 0) {
            for (LiveEpg epg : list) {
                if (epg.hasData()) {
                    break;
                }
                epg.setDate(date);
            }
        }
        return list;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasLiveEpgData() {
        return list != null && !list.isEmpty();
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setList(List<LiveEpg> list) {
        this.list = list;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "ChannelEpgList{" +
                "date='" + date + '\'' +
                ", channelId='" + channelId + '\'' +
                ", url='" + url + '\'' +
                ", list=" + list +
                '}';
    }
}
