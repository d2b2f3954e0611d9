package com.quavinia.base.callback;

/**
 * The player reached the end of the stream.
 */
public interface OnCompletionListener {
    void onCompletion();
}
