package com.quavinia.base.event;

/**
 * Long viewing without a key press: the rest reminder is shown.
 */
public class RestTipEvent {
}
