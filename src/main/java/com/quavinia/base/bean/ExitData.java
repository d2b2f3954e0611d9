/*
 * Gson-filled tree. The top level holds a name, version, tip text and a QR link and name, then a
 * list of app entries from "intercepts_info". Each app entry wraps a SkipApp from "app", a title,
 * and item entries from "stalls"; each item carries a name, uri, image url, an id read from
 * "version", an int way and IntentData parameters.
 */
package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

//退出应用数据类

public class ExitData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the other fields, name is public, so code can set it without setName.
     */
    public String name;
    private String version;
    private String tip;

    /**
     * The "intercept_link" and "intercept_name" keys feed the QR url and its name.
     */
    @SerializedName(value = "intercept_link")
    private String qrUrl;

    @SerializedName(value = "intercept_name")
    private String qrCodeName;

    @SerializedName(value = "intercepts_info")
    private List<ExitAppData> list;

    public List<ExitAppData> getList() {
        return list;
    }

    public String getName() {
        return name;
    }

    public String getQrCodeName() {
        return qrCodeName;
    }

    public String getQrUrl() {
        return qrUrl;
    }

    public String getTip() {
        return tip;
    }

    public String getVersion() {
        return version;
    }

    public void setList(List<ExitAppData> list) {
        this.list = list;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQrCodeName(String qrCodeName) {
        this.qrCodeName = qrCodeName;
    }

    public void setQrUrl(String qrUrl) {
        this.qrUrl = qrUrl;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public static class ExitAppData implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName(value = "app")
        private SkipApp skipApp;
        private String id;
        @SerializedName(value = "title")
        private String name;
        @SerializedName(value = "stalls")
        private List<ExitVodData> list;

        /**
         * Without an "app" object the name falls back to an empty string, while getId below falls
         * back to "0".
         */
        public String getAppName() {
            if (skipApp == null)
                return "";
            return skipApp.getAppName();
        }

        /**
         * The id comes from skipApp, not from this entry's own id field, which has no getter here;
         * every entry with no SkipApp reports "0".
         */
        public String getId() {
            if (skipApp == null)
                return "0";
            return skipApp.getId();
        }

        public List<ExitVodData> getList() {
            return list;
        }

        public String getName() {
            return name;
        }

        public SkipApp getSkipApp() {
            return skipApp;
        }

        public void setList(List<ExitVodData> list) {
            this.list = list;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSkipApp(SkipApp skipApp) {
            this.skipApp = skipApp;
        }
    }


    public static class ExitVodData implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private String uri;
        /**
         * JSON "img" lands in url and "version" lands in id, so getUrl and getId return those
         * values.
         */
        @SerializedName(value = "img")
        private String url;
        @SerializedName(value = "version")
        private String id;
        private int way;
        /**
         * The "parameter" array fills this list; a missing key leaves it null.
         */
        @SerializedName(value = "parameter")
        private List<IntentData> intentDataList;

        public String getId() {
            return id;
        }

        public List<IntentData> getIntentDataList() {
            return intentDataList;
        }

        public String getName() {
            return name;
        }

        public String getUri() {
            return uri;
        }

        public String getUrl() {
            return url;
        }

        public int getWay() {
            return way;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIntentDataList(List<IntentData> intentDataList) {
            this.intentDataList = intentDataList;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setWay(int way) {
            this.way = way;
        }
    }

}
