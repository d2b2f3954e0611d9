package com.quavinia.base.event;

/**
 * The update dialog is about to be shown.
 */
public class ShowUpdateEvent {
}
