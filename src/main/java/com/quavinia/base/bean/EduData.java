package com.quavinia.base.bean;

/**
 * Reply of the education guide request: where the channel's guide (EduChannel) lies.
 */
public class EduData {

    private String path;

    public String getPath() {
        return path;
    }
}
