package com.quavinia.base.event;

/**
 * The aspect-ratio setting changed.
 */
public class ScreenChangeEvent {
}
