package com.quavinia.base.event;

/**
 * The download of a source has started.
 */
public class StartDownloadEvent {
}
