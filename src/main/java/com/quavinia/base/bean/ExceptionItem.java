package com.quavinia.base.bean;

/**
 * One problem the user can report in the feedback menu.
 */
public class ExceptionItem {

    private String name;

    public ExceptionItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
