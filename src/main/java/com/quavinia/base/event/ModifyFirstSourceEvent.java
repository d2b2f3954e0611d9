package com.quavinia.base.event;

/**
 * The pinned first source of the current channel changed.
 */
public class ModifyFirstSourceEvent {
}
