package com.quavinia.base.event;

/**
 * The decoder (player type) setting changed; it takes effect from the next play.
 */
public class PlayerChangeEvent {
}
