/*
 * Patch download details as parsed: version, URL, expected MD5 and a force flag.
 */
package com.quavinia.base.bean;

//热更新补丁

public class Patch {

    private String version;
    private String url;
    private String md5;
    /**
     * 1: the restart is asked for at once.
     */
    private int force;

    public String getMd5() {
        return md5;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Any value but 1, including an absent 0, reads as not forced.
     */
    public boolean isForce() {
        return force == 1;
    }
}
