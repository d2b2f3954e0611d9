package com.quavinia.base.callback;

/**
 * The decoded video size is known or has changed.
 */
public interface OnVideoSizeChangedListener {
    void onVideoSizeChanged(int width, int height);
}
