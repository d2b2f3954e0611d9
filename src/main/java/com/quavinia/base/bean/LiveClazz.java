/*
 * Category node holding id, name, version, url, md5, a type, child categories and a channel list.
 * copyData rebuilds the node tree, and the position getters read children or channels by index.
 */
package com.quavinia.base.bean;

import java.util.ArrayList;
import java.io.Serializable;
import java.util.List;

public class LiveClazz implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;//分类id
    private String name;//分类名称
    /**
     * Kept as a long, while LiveClazzWrapper keeps its version as a String.
     */
    private long version;//分类版本号
    private String url;//分类下载链接
    private String md5;
    private List<LiveClazz> secClazz;//二级分类
    private List<LiveChannel> list;//频道列表

    private int type;//分类类型

    /**
     * Child categories are copied recursively, so the new tree has its own nodes, but channel
     * entries are the same LiveChannel objects in a new list. Null or empty lists in the source
     * become empty ArrayLists in the copy, so hasSecData and hasChannelData stay false while
     * getSecClazzList and getList return non-null.
     */
    public LiveClazz copyData() {
        LiveClazz clazz = new LiveClazz();
        clazz.setId(this.id);
        clazz.setMd5(this.md5);
        clazz.setName(this.name);
        clazz.setUrl(this.url);
        clazz.setType(type);
        clazz.setVersion(this.version);
        List<LiveClazz> secClazzs = new ArrayList<>();
        if (secClazz != null && !secClazz.isEmpty()) {
            for (LiveClazz child : this.secClazz) {
                secClazzs.add(child.copyData());
            }

        }
        clazz.setSecClazzList(secClazzs);
        List<LiveChannel> channelList = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            channelList.addAll(this.list);
        }
        clazz.setList(channelList);
        return clazz;
    }

    //按位置获取分类中的频道
    public LiveChannel getChannelByPos(int pos) {
        // Returns null for a missing or empty list, but on a non-empty list any pos outside
        // 0..size-1 throws IndexOutOfBoundsException from List.get.
        if (list == null || list.isEmpty())
            return null;
        return list.get(pos);
    }

    public int getChannelSize() {
        return list == null || list.isEmpty() ? 0 : list.size();
    }

    public String getId() {
        return id;
    }

    public List<LiveChannel> getList() {
        return list;
    }

    public String getMd5() {
        return md5;
    }

    public String getName() {
        return name;
    }

    public LiveClazz getSecClazzByPos(int pos) {
        // Same rule as getChannelByPos: null when there are no children, IndexOutOfBoundsException
        // for a bad pos.
        if (secClazz == null || secClazz.isEmpty())
            return null;
        return secClazz.get(pos);
    }

    public List<LiveClazz> getSecClazzList() {
        return secClazz;
    }

    public int getSecClazzSize() {
        return secClazz == null || secClazz.isEmpty() ? 0 : secClazz.size();
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getVersion() {
        return version;
    }

    public boolean hasChannelData() {
        return list != null && !list.isEmpty();
    }

    public boolean hasSecData() {
        return secClazz != null && !secClazz.isEmpty();
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setList(List<LiveChannel> list) {
        this.list = list;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSecClazzList(List<LiveClazz> secClazz) {
        this.secClazz = secClazz;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(long version) {
        this.version = version;
    }

}
