package com.quavinia.base.download;

import com.quavinia.base.bean.LiveChannelSource;

/**
 * onSuccess is delivered through the application Handler; onError and onStatus run on the thread
 * that raised them.
 */
public interface DownloadListener {
    void onSuccess(LiveChannelSource source, String playUrl);
    void onError(String error);
    void onStatus(String info, int status, String result, String message);
}
