/*
 * Favourite channels with the time of their last change in ms, which decides between two stored
 * copies. getDataSize and hasData treat a null list as empty, so callers need no null check.
 */
package com.quavinia.base.bean;

import java.io.Serializable;
import java.util.List;

//收藏数据

public class FavData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Time of the last change (ms); the newer of two stored copies wins.
     */
    private long version;
    private List<LiveChannel> list;

    public int getDataSize() {
        return list == null ? 0 : list.size();
    }

    public List<LiveChannel> getList() {
        return list;
    }

    public long getVersion() {
        return version;
    }

    public boolean hasData() {
        return list != null && !list.isEmpty();
    }

    public void setList(List<LiveChannel> list) {
        this.list = list;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
