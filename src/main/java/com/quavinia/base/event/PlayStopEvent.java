package com.quavinia.base.event;

/**
 * The live play stopped.
 */
public class PlayStopEvent {
}
