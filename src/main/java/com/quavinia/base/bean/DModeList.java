/*
 * Gson-filled wrapper around a JSON list under the key "data", with a version string and an int
 * way read alongside it.
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DModeList implements Serializable {

    private static final long serialVersionUID = 1L;
    private int way;
    private String version;
    @SerializedName(value = "data")
    private List<DMode> list;

    public List<DMode> getList() {
        return list;
    }

    public String getVersion() {
        return version;
    }

    public int getWay() {
        return way;
    }

    /**
     * True only when the list is present and holds at least one item; a missing "data" key leaves
     * list null and gives false.
     */
    public boolean hasData() {
        return list != null && !list.isEmpty();
    }

    public void setList(List<DMode> list) {
        this.list = list;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWay(int way) {
        this.way = way;
    }

    @Override
    public String toString() {
        return "DModeList{" +
                "version='" + version + '\'' +
                ", list=" + list +
                ", way=" + way +
                '}';
    }
}
