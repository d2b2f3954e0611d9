package com.quavinia.base.event;

/**
 * The education programme changed: the current play stops and the time-shift loading hides.
 */
public class EduEpgEvent {
}
