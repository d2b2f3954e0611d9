package com.quavinia.base.event;

/**
 * The player started buffering.
 */
public class PlayBufferStartEvent {
}
