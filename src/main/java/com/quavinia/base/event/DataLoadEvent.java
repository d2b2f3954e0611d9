package com.quavinia.base.event;

/**
 * The channel data has been loaded or replaced by ChannelManager.
 */
public class DataLoadEvent {
}
