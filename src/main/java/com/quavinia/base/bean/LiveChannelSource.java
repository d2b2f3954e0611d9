/*
 * Stream source: a url, a format name read from JSON "name", request headers from "header" and a
 * play mode from "playtype". A resolved address can be stored in parseUrl, and getRealPlayUrl
 * returns it in place of url whenever it is non-empty.
 */
package com.quavinia.base.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LiveChannelSource implements Serializable {

    private static final long serialVersionUID = -5809782578272943999L;

    private String url;
    @SerializedName(value = "name")
    private String sourceType;//直播格式类型

    /**
     * Package-private, unlike the other fields, so classes in this package can reach it directly.
     */
    @SerializedName(value = "header")
    List<SourceHeader> headerList;

    public static class SourceHeader implements Serializable {

        private static final long serialVersionUID = -5809782578272943999L;

        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    @SerializedName(value="playtype")
    private int mode;//播放模式
    private int startTime;//播放起始时间
    private String parseUrl;//解析后的真实播放地址

    public LiveChannelSource(String url, String sourceType) {
        this.url = url;
        this.sourceType = sourceType;
    }


    /**
     * Copies every field into a fresh object made with the no-argument constructor; headerList is
     * the same List reference, so editing headers through one source changes the other.
     */
    public LiveChannelSource copyNewData() {
        LiveChannelSource source = new LiveChannelSource();
        source.setHeaderList(this.getHeaderList());
        source.setMode(this.getMode());
        source.setParseUrl(this.getParseUrl());
        source.setSourceType(this.getSourceType());
        source.setStartTime(this.getStartTime());
        source.setUrl(this.getUrl());
        return source;
    }


    public List<SourceHeader> getHeaderList() {
        return headerList;
    }

    public int getMode() {
        return mode;
    }

    public String getParseUrl() {
        return parseUrl;
    }

    /**
     * A null or empty parseUrl falls back to the raw url, which may itself be null.
     */
    public String getRealPlayUrl() {
        if (!TextUtils.isEmpty(parseUrl))
            return parseUrl;
        return url;
    }


    public String getSourceType() {
        return sourceType;
    }

    public int getStartTime() {
        return startTime;
    }

    public String getUrl() {
        return url;
    }


    public void setHeaderList(List<SourceHeader> headerList) {
        this.headerList = headerList;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setParseUrl(String parseUrl) {
        this.parseUrl = parseUrl;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Used by copyNewData; the two-argument constructor leaves mode, startTime, headers and
     * parseUrl at their defaults.
     */
    public LiveChannelSource() {
    }

}
