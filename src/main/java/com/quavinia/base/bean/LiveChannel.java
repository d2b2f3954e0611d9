/*
 * Channel record with id, number, name, label, category ids and names, and a list of stream
 * sources. Several methods read only the first stream: getSourceId strips a prefix from its url
 * and hasEduSource tests for that prefix, while isZalneRa needs exactly one stream. Source
 * category getters fall back to the parent category when their own value is empty, and copy pulls
 * a subset of fields from another channel.
 */
package com.quavinia.base.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class LiveChannel implements Serializable {
    private static final long serialVersionUID = -5809782578272943999L;

    private String id;//频道id
    private int number;//频道编号
    private String name;//频道名称
    private String label;//频道标识
    private String parentClazzName;//频道所属分类名称
    private String parentClazzId;//频道所属分类id
    private String srcParentClazzName;//源分类名称
    private String srcParentClazzId;//源分类id

    private String ppChannelId;//pp频道id

    private ArrayList<LiveChannelSource> streams;//直播源


    /**
     * Copies id, name, number, streams and the parent category fields only; label, ppChannelId and
     * the source category fields keep their current values. The streams list is assigned, not
     * cloned, so both channels share it.
     */
    public void copy(LiveChannel channel) {
        if (channel == null)
            return;
        id = channel.getId();
        name = channel.getName();
        number = channel.getNumber();
        streams = channel.getStreams();
        parentClazzId = channel.getParentClazzId();
        parentClazzName = channel.getParentClazzName();
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }


    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public String getParentClazzId() {
        return parentClazzId;
    }

    public String getParentClazzName() {
        return parentClazzName;
    }

    public String getPpChannelId() {
        return ppChannelId;
    }

    public String getSourceId() {
        try {

            // Null or empty streams give an empty id, and so does a first stream with an empty
            // url.
            if (streams == null || streams.isEmpty())
                return "";
            LiveChannelSource source = streams.get(0);
            if (TextUtils.isEmpty(source.getUrl()))
                return "";
            return source.getUrl().replace("jylb://", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public int getSourceSize() {
        // Null streams count as 0, the same as an empty list.
        if (streams == null || streams.isEmpty())
            return 0;
        return streams.size();
    }

    public String getSrcParentClazzId() {
        // An empty srcParentClazzId falls back to parentClazzId, so a channel never given a source
        // category reports its parent one; getSrcParentClazzName does the same for names.
        if (TextUtils.isEmpty(srcParentClazzId))
            return getParentClazzId();
        else
            return srcParentClazzId;
    }

    public String getSrcParentClazzName() {
        if (TextUtils.isEmpty(srcParentClazzName))
            return getParentClazzName();
        else
            return srcParentClazzName;
    }

    public ArrayList<LiveChannelSource> getStreams() {
        return streams;
    }


    public boolean hasEduSource() {
        try {

            if (streams == null || streams.isEmpty())
                return false;
            LiveChannelSource source = streams.get(0);
            if (TextUtils.isEmpty(source.getUrl()))
                return false;
            // Only the first stream decides, so a channel whose later streams use the prefix still
            // returns false.
            return source.getUrl().startsWith("jylb://");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isZalneRa() {
        if (streams == null || streams.isEmpty())
            return false;
        // A channel with two or more streams returns false here even if every url matches.
        if (streams.size() == 1) {
            LiveChannelSource source = streams.get(0);
            if (!TextUtils.isEmpty(source.getUrl()) && source.getUrl().contains("ppsort.com"))
                return true;
        }
        return false;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setParentClazzId(String parentClazzId) {
        this.parentClazzId = parentClazzId;
    }

    public void setParentClazzName(String parentClazzName) {
        this.parentClazzName = parentClazzName;
    }

    public void setPpChannelId(String ppChannelId) {
        this.ppChannelId = ppChannelId;
    }

    public void setSrcParentClazzId(String srcParentClazzId) {
        this.srcParentClazzId = srcParentClazzId;
    }

    public void setSrcParentClazzName(String srcParentClazzName) {
        this.srcParentClazzName = srcParentClazzName;
    }

    public void setStreams(ArrayList<LiveChannelSource> streams) {
        this.streams = streams;
    }

    @Override
    public String toString() {
        return "LiveChannel{" +
                "id='" + id + '\'' +
                ", number=" + number +
                ", name='" + name + '\'' +
                ", label='" + label + '\'' +
                ", parentClazzName='" + parentClazzName + '\'' +
                ", parentClazzId='" + parentClazzId + '\'' +
                ", srcParentClazzName='" + srcParentClazzName + '\'' +
                ", srcParentClazzId='" + srcParentClazzId + '\'' +
                ", streams=" + streams +
                '}';
    }
}
