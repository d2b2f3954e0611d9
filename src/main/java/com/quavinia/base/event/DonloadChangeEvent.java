/*
 * Pairs a play URL string with a StreamDownloader; both are fixed at construction and returned
 * unchanged by getPlayUrl and getBaseDownload.
 */
package com.quavinia.base.event;

import com.quavinia.base.download.StreamDownloader;

public class DonloadChangeEvent {

    private String playUrl;
    private StreamDownloader mBaseDownload;

    public DonloadChangeEvent(String playUrl, StreamDownloader mBaseDownload) {
        this.playUrl = playUrl;
        this.mBaseDownload = mBaseDownload;
    }

    public StreamDownloader getBaseDownload() {
        return mBaseDownload;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
