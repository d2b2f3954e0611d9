package com.quavinia.base.event;

/**
 * A source has been chosen and the video starts to play.
 */
public class PlayVideoEvent {
}
