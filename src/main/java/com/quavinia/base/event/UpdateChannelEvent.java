package com.quavinia.base.event;

/**
 * The channel lists have been rebuilt.
 */
public class UpdateChannelEvent {
}
