/*
 * Versioned list of regional blocks read by Gson from "data" or "list". Its version is a String,
 * unlike the numeric version of the other lists.
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

//区域屏蔽列表

public class ShieldList implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    @SerializedName(value = "data", alternate = {"list"})
    private List<ShieldData> list;

    public List<ShieldData> getList() {
        return list;
    }

    public String getVersion() {
        return version;
    }

    public boolean hasData() {
        return list != null && !list.isEmpty();
    }
}
