package com.quavinia.base.event;

/**
 * Switch the source from the menu; the action is the switch reason code (5 previous, 6 next).
 */
public class SwitchSourceEvent {

    private int action;

    public SwitchSourceEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
