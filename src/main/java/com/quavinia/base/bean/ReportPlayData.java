package com.quavinia.base.bean;

/**
 * One entry of the play report (sent as JSON with the feedback). Each factory fills the fields of
 * its event; the others stay unset and Gson leaves them out.
 */
public class ReportPlayData {

    private static final String EVENT_OPEN = "open";
    private static final String EVENT_PLAY = "play";
    private static final String EVENT_BUFFER = "buffer";
    private static final String EVENT_CLOSE = "close";
    private static final String EVENT_ERROR = "error";

    private String event;
    /**
     * Start of the play session (ms) the event belongs to.
     */
    private long session;
    private String channel;
    private long time;

    private String reason;
    private String mode;
    private String urls;
    private String url;
    private Integer cache;
    private String speed;
    private Long cost;
    private Integer retry;
    private String desc;
    private Integer cacheR;
    private String msg;
    private Integer code;
    private String detail;

    private ReportPlayData(String event, long session, String channel, long time) {
        this.event = event;
        this.session = session;
        this.channel = channel;
        this.time = time;
    }

    /**
     * A channel is opened: why, single or multi download, and the source URLs.
     */
    public static ReportPlayData openEvent(long session, String channel, String reason, String mode,
                                           String urls, long time) {
        ReportPlayData data = new ReportPlayData(EVENT_OPEN, session, channel, time);
        data.reason = reason;
        data.mode = mode;
        data.urls = urls;
        return data;
    }

    /**
     * A source plays: its buffered amount, speed, URL and the ms it took since the switch.
     */
    public static ReportPlayData playEvent(long session, String channel, int cache, String speed,
                                           String url, long cost, long time) {
        ReportPlayData data = new ReportPlayData(EVENT_PLAY, session, channel, time);
        data.cache = cache;
        data.speed = speed;
        data.url = url;
        data.cost = cost;
        return data;
    }

    /**
     * The player buffers: retry count, cause, download speed, and downloaded minus played.
     */
    public static ReportPlayData bufferEvent(long session, String channel, int retry, String desc,
                                             String speed, int cacheR, long time) {
        ReportPlayData data = new ReportPlayData(EVENT_BUFFER, session, channel, time);
        data.retry = retry;
        data.desc = desc;
        data.speed = speed;
        data.cacheR = cacheR;
        return data;
    }

    public static ReportPlayData closeEvent(long session, String channel, String reason, long time) {
        ReportPlayData data = new ReportPlayData(EVENT_CLOSE, session, channel, time);
        data.reason = reason;
        return data;
    }

    public static ReportPlayData errorEvent(long session, String channel, String msg, String url,
                                            int code, String detail, long time) {
        ReportPlayData data = new ReportPlayData(EVENT_ERROR, session, channel, time);
        data.msg = msg;
        data.url = url;
        data.code = code;
        data.detail = detail;
        return data;
    }
}
