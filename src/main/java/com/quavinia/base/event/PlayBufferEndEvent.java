package com.quavinia.base.event;

/**
 * The player left buffering.
 */
public class PlayBufferEndEvent {
}
