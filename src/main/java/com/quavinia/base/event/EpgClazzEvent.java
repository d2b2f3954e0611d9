package com.quavinia.base.event;

/**
 * The programme guide of a class (category) has been loaded.
 */
public class EpgClazzEvent {

    private String clazzId;

    public EpgClazzEvent(String clazzId) {
        this.clazzId = clazzId;
    }

    public String getClazzId() {
        return clazzId;
    }
}
