/*
 * Describes a loading step as an event id from the EVENT_* constants plus either progress or an
 * error. The progress form fills curPos and all, and the error form fills code and msg from the
 * CODE_CLAZZ_* strings. Each constructor fills only one group, so the others stay 0 or null.
 */
package com.quavinia.base.event;

public class LoadEvent {

    public static final int EVENT_START = 0x0000001;
    public static final int EVENT_LOADING = 0x0000002;
    public static final int EVENT_SUCC = 0x0000003;
    public static final int EVENT_ERROR = 0x0000004;
    public static final int EVENT_KEY_ERROR = 0x0000005;
    public static final int EVENT_STRATEGY = 0x0000006;

    public static final String CODE_CLAZZ_REQUEST_ERROR = "1000";
    public static final String CODE_CLAZZ_DATA_EMPTY = "1001";
    public static final String CODE_CLAZZ_DOWNLOAD_ERROR = "1002";

    private int eventId;
    private String code;
    private String msg;
    private int all;
    private int curPos;

    public LoadEvent(int eventId) {
        this.eventId = eventId;
    }


    public int getAll() {
        return all;
    }

    public String getCode() {
        return code;
    }

    public int getCurPos() {
        return curPos;
    }

    public int getEventId() {
        return eventId;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Progress form, e.g. (EVENT_LOADING, 2, 5) gives curPos 2 and all 5, while code and msg stay
     * null.
     */
    public LoadEvent(int eventId,int curPos,int all) {
        this.eventId = eventId;
        this.curPos = curPos;
        this.all = all;
    }

    /**
     * Error form; curPos and all stay 0.
     */
    public LoadEvent(int eventId,String code,String msg) {
        this.eventId = eventId;
        this.code = code;
        this.msg = msg;
    }
}
