/*
 * Holds one shared LiveChannel in a static field, null until assigned.
 */
package com.quavinia.galaxy.popup;

import com.quavinia.base.bean.LiveChannel;

public class LiveChannelHolder {
    public static LiveChannel channel = null;
}
