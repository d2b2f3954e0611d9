/*
 * Carries a LiveChannelSource list with a current position and a total, all replaceable through
 * setters. The constructor stores the list reference as given, so later changes made to that list
 * by the sender show through getmSourceList.
 */
package com.quavinia.base.event;

import com.quavinia.base.bean.LiveChannelSource;

import java.util.List;

public class UpdateSourceEvent {

    private List<LiveChannelSource> mSourceList;
    private int curPos;
    private int all;

    public UpdateSourceEvent(List<LiveChannelSource> mSourceList,int curPos,int all){
        this.mSourceList = mSourceList;
        this.curPos = curPos;
        this.all = all;
    }

    public int getAll() {
        return all;
    }

    public int getCurPos() {
        return curPos;
    }

    public List<LiveChannelSource> getmSourceList() {
        return mSourceList;
    }

    public void setAll(int all) {
        this.all = all;
    }

    public void setCurPos(int curPos) {
        this.curPos = curPos;
    }

    public void setmSourceList(List<LiveChannelSource> mSourceList) {
        this.mSourceList = mSourceList;
    }
}
