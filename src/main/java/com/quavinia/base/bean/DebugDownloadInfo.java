package com.quavinia.base.bean;

/**
 * One sub-download shown in the debug view: its play URL and its progress.
 */
public class DebugDownloadInfo {

    private String url;
    private int progress;

    public int getProgress() {
        return progress;
    }

    public String getUrl() {
        return url;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
