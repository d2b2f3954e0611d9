package com.quavinia.base.play.source;

/**
 * Turns a source URL of one scheme into something a downloader can play. StreamDownloader calls
 * resolve() off the main thread and reads the reported error once the resolver has one.
 */
public abstract class UrlResolver {

    protected long startTime;
    protected volatile boolean cancelled = false;
    private volatile boolean errorReported = false;
    private int errorCode = -1;
    private String errorMessage = "";
    private String errorUrl = "";
    private String errorDetail = "";

    /**
     * The play URL, or "dlType:&lt;type&gt;dlUrl:&lt;url&gt;" to pick the downloader type too;
     * empty when the source can't be resolved.
     */
    public abstract String resolve(String url);

    /**
     * Time-shift start (epoch ms); 0 for live.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void cancel() {
        cancelled = true;
    }

    protected void reportError(int code, String message, String url, String detail) {
        errorCode = code;
        errorMessage = message;
        errorUrl = url;
        errorDetail = detail;
        errorReported = true;
    }

    public boolean isErrorReported() {
        return errorReported;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    /**
     * The part of url after scheme ("" when url is shorter).
     */
    protected static String stripScheme(String url, String scheme) {
        return url.length() > scheme.length() ? url.substring(scheme.length()) : "";
    }
}
