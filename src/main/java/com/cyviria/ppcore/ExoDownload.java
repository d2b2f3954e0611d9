/*
 * M3U8Download of type 8 whose start only stores the URL, skipping its parents' rewrite and start.
 * getPlayUrl returns that URL unchanged, prepare2 always succeeds, and progress is the last value
 * given to setPlayerProgress.
 */
package com.cyviria.ppcore;

public class ExoDownload extends M3U8Download {


    private int playerProgress = 0;

    public ExoDownload() {
        setType(8);
    }

    @Override
    public String getPlayUrl() {
        return mSrcUrl;
    }

    @Override
    public int getProgress() {
        return playerProgress;
    }

    public void setPlayerProgress(int progress) {
        this.playerProgress = progress;
    }

    @Override
    public void start(String url) {
        mSrcUrl = url;
    }

    @Override
    public boolean prepare2() {
        return true;
    }


}
