/*
 * Wraps one int action code, and each is* method compares it against one of the three EVENT_*
 * constants. An action outside those three makes every check return false.
 */
package com.quavinia.base.event;

public class UIEvent {

    public static final int EVENT_OPEN_DEBUG = 1001;
    public static final int EVENT_OPEN_LOG = 1002;
    public static final int EVENT_CHANGE_HOST = 1003;



    private int action;

    public UIEvent(int action) {
        this.action = action;
    }

    public boolean isChangeHost(){
        return action == EVENT_CHANGE_HOST;
    }


    public boolean isOpenDebugView(){
        return action == EVENT_OPEN_DEBUG;
    }
    public boolean isOpenLog(){
        return action == EVENT_OPEN_LOG;
    }
}
