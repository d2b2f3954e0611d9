package com.quavinia.base.callback;

/**
 * The player is ready to play.
 */
public interface OnPreparedListener {
    void onPrepared();
}
