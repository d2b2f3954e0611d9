package com.quavinia.base.callback;

/**
 * Player information such as MediaPlayer.MEDIA_INFO_BUFFERING_START / _END.
 */
public interface OnInfoListener {
    boolean onInfo(int what, int extra);
}
