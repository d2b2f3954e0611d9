package com.quavinia.base.event;

/**
 * The user asked to clear the caches (menu row 7); the data is reloaded.
 */
public class CleanCacheEvent {
}
