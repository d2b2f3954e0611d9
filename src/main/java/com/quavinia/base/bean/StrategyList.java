package com.quavinia.base.bean;

import java.io.Serializable;
import java.util.List;

//播放源策略

public class StrategyList implements Serializable {

    private static final long serialVersionUID = 1L;

    private int version;
    private List<Strategy> srcList;

    public List<Strategy> getSrcList() {
        return srcList;
    }

    public int getVersion() {
        return version;
    }

    public void setSrcList(List<Strategy> srcList) {
        this.srcList = srcList;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * A source type (matched against LiveChannelSource's name) in priority order, with the time
     * its sources get as start time, and status 0 when the type is switched off.
     */
    public static class Strategy implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private int prioritytime;
        private int status;

        public String getName() {
            return name;
        }

        public int getTime() {
            return prioritytime;
        }

        public boolean isDisable() {
            return status == 0;
        }
    }
}
