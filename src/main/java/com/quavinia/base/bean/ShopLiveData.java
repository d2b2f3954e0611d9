package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A shop live stream: its playlist URL, the host its relative segments lie under, and the ad it
 * belongs to. m3u8List holds the segments read from the playlist.
 */
public class ShopLiveData {

    @SerializedName(value = "ad_id", alternate = {"adId", "id"})
    private String adId;
    @SerializedName(value = "m3u8_url", alternate = {"m3u8Url", "url"})
    private String m3u8Url;
    @SerializedName(value = "m3u8_host", alternate = {"m3u8Host", "host"})
    private String m3u8Host;
    private transient List<String> m3u8List;

    public String getAdId() {
        return adId;
    }

    public String getM3u8Host() {
        return m3u8Host;
    }

    public List<String> getM3u8List() {
        return m3u8List;
    }

    public String getM3u8Url() {
        return m3u8Url;
    }

    /**
     * True once segments have been read from the playlist.
     */
    public boolean hasData() {
        return m3u8List != null && !m3u8List.isEmpty();
    }

    public void setM3u8List(List<String> m3u8List) {
        this.m3u8List = m3u8List;
    }
}
