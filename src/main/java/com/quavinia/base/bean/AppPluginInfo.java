package com.quavinia.base.bean;

/**
 * A plugin app that plays channels for us: its name, download URL, package, the version we work
 * with, and the service that takes our intents.
 */
public class AppPluginInfo {

    private String name;
    private String url;
    private String pkg;
    private int version;
    private String service;

    public AppPluginInfo(String name, String url, String pkg, int version, String service) {
        this.name = name;
        this.url = url;
        this.pkg = pkg;
        this.version = version;
        this.service = service;
    }

    public static AppPluginInfo copy(AppPluginInfo info) {
        if (info == null) {
            return null;
        }
        return new AppPluginInfo(info.name, info.url, info.pkg, info.version, info.service);
    }

    public String getPkg() {
        return pkg;
    }

    public String getService() {
        return service;
    }

    public int getVersion() {
        return version;
    }
}
