package com.quavinia.base.event;

/**
 * The key list has been updated, so the periodic requests are refreshed.
 */
public class KeyEvent {
}
