package com.quavinia.base.bean;

/**
 * Posted when the local network info (region, city, ISP) is known or has changed.
 */
public class ISPEvent {
}
