package com.quavinia.base.bean;

import java.io.Serializable;

/**
 * One extra of an app jump: key, type ("int", "boolean" or text) and value as text.
 */
public class IntentData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String type;
    private String value;

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
