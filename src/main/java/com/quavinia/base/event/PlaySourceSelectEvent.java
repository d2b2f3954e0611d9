/*
 * Holds a current position and a total count as two ints, set by the constructor and changeable
 * afterwards through the setters.
 */
package com.quavinia.base.event;

public class PlaySourceSelectEvent {

    private int curPos;
    private int all;

    public PlaySourceSelectEvent(int curPos, int all) {
        this.curPos = curPos;
        this.all = all;
    }

    public int getAll() {
        return all;
    }

    public int getCurPos() {
        return curPos;
    }

    public void setAll(int all) {
        this.all = all;
    }

    public void setCurPos(int curPos) {
        this.curPos = curPos;
    }
}
