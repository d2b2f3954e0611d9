/*
 * Course entry holding start and end text in yyyy-MM-dd HH:mm form, a name and a play url;
 * formatLiveEpg splits that text into the date and time parts a LiveEpg takes. String getters turn
 * null or empty into an empty string, while the two long getters parse the text once and cache the
 * result.
 */
package com.quavinia.base.bean;

import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.util.TimeUtil;

import java.io.Serializable;

//点播课程实体

public class EduEpg implements Serializable {

    private static final long serialVersionUID = 1L;



    private String startTime;
    //开始日期
    private long startTime2;//开始时间
    private String endTime;//结束日期
    private long endTime2;//结束时间
    private String name;//节目名称
    private String playUrl;//点播地址

    public LiveEpg formatLiveEpg() {
        // Both strings must be a date and a time split by one space; an empty value splits to a
        // one-element array, so index 1 throws ArrayIndexOutOfBoundsException.
        String[] startTimes = this.getStartTime().split(" ");
        String[] endTimes = this.getEndTime().split(" ");
        // The date comes from the start text only, so an end on another day keeps just its time
        // part.
        String epgDate = startTimes[0];
        String startTime = startTimes[1];
        String endTime = endTimes[1];
        String name = this.getName();
        LiveEpg epg = new LiveEpg(epgDate, startTime, endTime, name);
        Log.i("test_epg",epg+"");
        return epg;
    }

    public String getEndTime() {
        if (TextUtils.isEmpty(endTime))
            return "";
        return endTime;
    }

    public long getEndTime2() {
        // 0 marks the value as not yet parsed. The raw field, not getEndTime(), goes to
        // TimeUtil.parseDate, and a parse that yields 0 is tried again on the next call.
        if (endTime2 == 0) {
            endTime2 = TimeUtil.parseDate(endTime, "yyyy-MM-dd HH:mm");
        }
        return endTime2;
    }

    public String getName() {
        if (TextUtils.isEmpty(name))
            return "";
        return name;
    }

    public String getPlayUrl() {
        if (TextUtils.isEmpty(playUrl))
            return "";
        return playUrl;
    }

    public String getStartTime() {

        if (TextUtils.isEmpty(startTime))
            return "";
        return startTime;
    }

    public long getStartTime2() {
        if (startTime2 == 0) {
            startTime2 = TimeUtil.parseDate(startTime, "yyyy-MM-dd HH:mm");
        }
        return startTime2;
    }

    public boolean isEquObj(EduEpg epg) {
        if (epg == null)
            return false;
        try {
            // The getters never return null, so a null field on one side equals an empty one on
            // the other; the parsed long times are not compared.
            if (getStartTime().equals(epg.getStartTime()) && getEndTime().equals(epg.getEndTime())
                    && getName().equals(epg.getName()) && getPlayUrl().equals(epg.getPlayUrl()))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setEndTime2(long endTime2) {
        this.endTime2 = endTime2;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    @Override
    public String
    toString() {
        return "EduEpg{" +
                "startTime='" + startTime + '\'' +
                ", startTime2=" + startTime2 +
                ", endTime='" + endTime + '\'' +
                ", endTime2=" + endTime2 +
                ", name='" + name + '\'' +
                ", playUrl='" + playUrl + '\'' +
                '}';
    }
}
