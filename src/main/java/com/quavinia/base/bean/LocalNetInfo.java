/*
 * Plain holder for the device's network location, filled through setters, read through getters,
 * and printable in full via toString.
 */
package com.quavinia.base.bean;

import java.io.Serializable;

/**
 * Where the device is on the network: country, region (province), its code, city, ISP and public
 * IP.
 */
public class LocalNetInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String country;
    private String area;
    private String region;
    /**
     * The field name is the JSON key itself; it has a getter but no setter, so code outside this
     * class can only read it.
     */
    private String region_id;
    private String city;
    private String isp;
    private String ip;

    public String getCity() {
        return city;
    }

    public String getIp() {
        return ip;
    }

    public String getIsp() {
        return isp;
    }

    public String getRegion() {
        return region;
    }

    public String getRegion_id() {
        return region_id;
    }

    /**
     * country and area can be set but, within this class, are read only by toString.
     */
    public void setArea(String area) {
        this.area = area;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Prints every field, with unset ones as the text null, e.g. city='null' when city was never
     * set.
     */
    @Override
    public String toString() {
        return "LocalNetInfo{" +
                "country='" + country + '\'' +
                ", area='" + area + '\'' +
                ", region='" + region + '\'' +
                ", region_id='" + region_id + '\'' +
                ", city='" + city + '\'' +
                ", isp='" + isp + '\'' +
                ", ip='" + ip + '\'' +
                '}';
    }
}
