/*
 * Gson-filled top level of the category data: a version string, a host string and the categories
 * from the JSON key "update".
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

//分类和频道列表

public class LiveClazzWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version; //版本
    /**
     * Public as well as having accessors, so callers may assign it directly; hasData and
     * getClazzSize read it on each call.
     */
    @SerializedName(value = "update")
    public List<LiveClazz> clazzList;
    private String host;//频道下载根链接

    public List<LiveClazz> getClazzList() {
        return clazzList;
    }

    public int getClazzSize() {
        // Unlike hasData this checks only for null, and an empty list also gives 0.
        return clazzList == null ? 0 : clazzList.size();
    }

    public String getHost() {
        return host;
    }

    public String getVersion() {
        return version;
    }

    public boolean hasData() {
        return clazzList != null && !clazzList.isEmpty();
    }

    public void setClazzList(List<LiveClazz> clazzList) {
        this.clazzList = clazzList;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "LiveClazzWrapper{" +
                "version='" + version + '\'' +
                ", clazzList=" + clazzList +
                ", host='" + host + '\'' +
                '}';
    }
}
