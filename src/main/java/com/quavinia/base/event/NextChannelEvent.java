package com.quavinia.base.event;

/**
 * No source is left for the current channel: the next channel is played.
 */
public class NextChannelEvent {
}
