package com.cyviria.ppcore;

/**
 * Base of the downloaders that StreamDownloader picks by download type. A downloader is started
 * with the source URL, polled with prepare2() and getProgress() until it is ready (progress 30 or
 * more), and then hands the player its play URL.
 */
public abstract class BaseDownload {
    protected String mSrcUrl;
    /** Request header lines, "Key: value\r\n" each, or null. */
    protected String mHeader;
    private int mType;

    public abstract void start(String url);

    public abstract String getPlayUrl();

    /** 0..100 */
    public abstract int getProgress();

    /** True once the stream answered and the player may be given the play URL. */
    public abstract boolean prepare2();

    /** Download rate in bytes per second. */
    public int getRate() {
        return 0;
    }

    /** Milliseconds of media downloaded, 0 when unknown. */
    public int getDuration() {
        return 0;
    }

    public void release() {
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setSrcUrl(String url) {
        this.mSrcUrl = url;
    }

    public void setHeader(String header) {
        this.mHeader = header;
    }
}
