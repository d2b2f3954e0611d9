/*
 * Gson-filled wrapper: the JSON "data" array becomes a list of EpgTip items, kept with a version
 * string.
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EpgTipList implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    @SerializedName(value = "data")
    private List<EpgTip> list;

    public List<EpgTip> getList() {
        return list;
    }

    public String getVersion() {
        return version;
    }

    /**
     * False both when "data" was missing (null list) and when it was an empty array.
     */
    public boolean hasData() {
        return list != null && !list.isEmpty();
    }

    public void setList(List<EpgTip> list) {
        this.list = list;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "EpgTipList{" +
                "version='" + version + '\'' +
                ", list=" + list +
                '}';
    }
}
