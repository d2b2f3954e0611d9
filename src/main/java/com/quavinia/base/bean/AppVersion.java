/*
 * Update offer from the backend, read by Gson: the version, its text, two download URLs, an md5
 * and a force flag. showProgress and type are set by app code, not by the reply.
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

//应用升级信息

public class AppVersion {

    private String version;
    private String detail;
    /**
     * Download from our own server.
     */
    private String url;
    /**
     * Third-party CDN, tried first when set.
     */
    @SerializedName(value = "other_url", alternate = {"otherUrl"})
    private String otherUrl;
    private String md5;
    /**
     * 1: forced update, the dialog has no "later".
     */
    private int force;
    private int type;
    /**
     * Gson skips transient fields, so this flag starts false on every parsed offer.
     */
    private transient boolean showProgress;

    public String getDetail() {
        return detail;
    }

    public String getMd5() {
        return md5;
    }

    public String getOtherUrl() {
        return otherUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Only exactly 1 forces the update; a missing field reads as 0.
     */
    public boolean isForce() {
        return force == 1;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setType(int type) {
        this.type = type;
    }
}
