/*
 * M3U8Download of type DOWNLOAD_TYPE (88) whose start only stores the URL, skipping its parents'
 * rewrite and start. getPlayUrl returns that URL unchanged, prepare2 always succeeds, and progress
 * is the last value given to setPlayerProgress.
 */
package com.cyviria.ppcore;

public class PPSportDownload extends M3U8Download {

    public static int DOWNLOAD_TYPE = 88;//体育

    private int playerProgress = 0;

    public PPSportDownload() {
        setType(DOWNLOAD_TYPE);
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
