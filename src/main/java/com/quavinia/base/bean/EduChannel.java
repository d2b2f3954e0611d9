/*
 * Gson reads one channel's source id and its EduEpg entries, found at the path EduData gives; the
 * entries may come under "list", "epg_list" or "data", and toString prints both for logs.
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

//教育频道的课程表

public class EduChannel implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "source_id", alternate = {"sourceId"})
    private String sourceId;
    @SerializedName(value = "list", alternate = {"epg_list", "data"})
    private List<EduEpg> list;

    public List<EduEpg> getList() {
        return list;
    }

    public String getSourceId() {
        return sourceId;
    }

    @Override
    public String toString() {
        return "EduChannel{" +
                "sourceId='" + sourceId + '\'' +
                ", list=" + list +
                '}';
    }
}
