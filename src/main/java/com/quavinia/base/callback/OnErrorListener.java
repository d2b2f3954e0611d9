package com.quavinia.base.callback;

/**
 * The player failed. Returns true when the error was handled.
 */
public interface OnErrorListener {
    boolean onError(int what, int extra);
}
