package com.quavinia.base.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A Migu channel's programme list for one day, as the station's programme data answers it.
 */
public class MGData {

    @SerializedName(value = "list", alternate = {"data", "program"})
    private List<MGProgram> list;

    public List<MGProgram> getList() {
        return list;
    }

    /**
     * One programme: its content id (which the play URL is asked for), its name and its span in
     * epoch ms.
     */
    public static class MGProgram {

        private String contId;
        private String contName;
        private long startTime;
        private long endTime;

        public String getContId() {
            return contId;
        }

        public String getContName() {
            return contName;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getStartTime() {
            return startTime;
        }
    }
}
