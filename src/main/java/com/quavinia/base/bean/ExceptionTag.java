/*
 * Holds a group name and its ExceptionItem entries, filled through the setters. getList returns
 * the stored list itself, so callers share it.
 */
package com.quavinia.base.bean;

import java.util.List;

/**
 * A group of problems in the feedback menu.
 */
public class ExceptionTag {

    private String name;
    private List<ExceptionItem> list;

    public List<ExceptionItem> getList() {
        return list;
    }

    public String getName() {
        return name;
    }

    public void setList(List<ExceptionItem> list) {
        this.list = list;
    }

    public void setName(String name) {
        this.name = name;
    }
}
