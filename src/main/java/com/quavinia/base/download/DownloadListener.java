package com.quavinia.base.download;

import com.quavinia.base.bean.LiveChannelSource;

/**
 * onSuccess is delivered through the application Handler; onError2 and onStatus run on the thread
 * that raised them.
 */
public interface DownloadListener {
    void onSuccess(LiveChannelSource source, String playUrl);
    void onError2(String error);
    void onStatus(String info, int onStatus, String result, String message);
}
