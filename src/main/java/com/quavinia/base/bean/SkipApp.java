package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * An app that an ad or an exit item leads to: opened when installed, otherwise downloaded and
 * installed. type 2 opens an intent built from intentDataList, 3 opens uri, 4 is a live channel,
 * anything else launches the app.
 */
public class SkipApp implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String id;
    @SerializedName(value = "name", alternate = {"app_name", "appName"})
    private String appName;
    @SerializedName(value = "package", alternate = {"pkg", "pkgName", "package_name"})
    private String pkgName;
    @SerializedName(value = "icon", alternate = {"icon_url", "iconUrl"})
    private String iconUrl;
    @SerializedName(value = "url", alternate = {"download_url", "downloadUrl"})
    private String downloadUrl;
    private String md5;
    @SerializedName(value = "version_code", alternate = {"versionCode"})
    private int versionCode;
    /**
     * 1: an installed version below versionCode counts as not installed.
     */
    private int force;
    private int type;
    private String uri;
    @SerializedName(value = "parameter", alternate = {"intent_data"})
    private List<IntentData> intentDataList;
    /**
     * Where the jump started (1 boot ad, 2 corner ad, 3 exit app, 4 exit item, 5 channel skip);
     * set on click.
     */
    private int from;

    /**
     * The label used in the click reports for a skip type.
     */
    public static String checkSkipType(int type) {
        switch (type) {
            case 2:
                return "intent";
            case 3:
                return "uri";
            case 4:
                return "频道";
            default:
                return "应用";
        }
    }

    /**
     * Shallow copy: the intent list is shared.
     */
    @Override
    public SkipApp clone() {
        try {
            return (SkipApp) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getFrom() {
        return from;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public List<IntentData> getIntentDataList() {
        return intentDataList;
    }

    public String getMd5() {
        return md5;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isForce() {
        return force == 1;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIntentDataList(List<IntentData> intentDataList) {
        this.intentDataList = intentDataList;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "SkipApp{" +
                "id='" + id + '\'' +
                ", appName='" + appName + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", type=" + type +
                ", uri='" + uri + '\'' +
                ", from=" + from +
                '}';
    }
}
