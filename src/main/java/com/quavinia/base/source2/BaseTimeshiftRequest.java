package com.quavinia.base.source2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A station's time-shift (look-back) request. It is built from the source path
 * "&lt;provider&gt;/&lt;rest&gt;" (the time-shift source URL without its scheme): url is the
 * station part after the provider name, the channel parts are the whole path split at "/".
 */
public abstract class BaseTimeshiftRequest {

    protected long timeShift;
    protected String url;
    protected Map<String, String> headers;
    private String channelPath;

    public BaseTimeshiftRequest(long timeShift, String url, Map<String, String> headers) {
        this.timeShift = timeShift;
        this.channelPath = url;
        int sep = url.indexOf("/");
        this.url = sep >= 0 ? url.substring(sep + 1) : "";
        this.headers = headers;
    }

    /**
     * Null when the station gives no usable window.
     */
    public abstract TimeshiftResult fetch();

    protected String getChannelPath() {
        return channelPath;
    }

    protected String[] getChannelParts() {
        return channelPath.split("/");
    }

    /**
     * Values of at least 10^12 are milliseconds and become seconds.
     */
    protected static long toSeconds(long time) {
        return time / 1000000000000L > 0 ? time / 1000 : time;
    }

    /**
     * Reads a media playlist whose first segment starts at beginTime and keeps the segments that
     * end after timeShift (both in ms or s). Returns {Integer longest segment in whole seconds,
     * List&lt;SegmentTemp&gt;}, or null when no segment is left.
     */
    protected Object[] buildSegmentList(long timeShift, long beginTime, String basePath, String m3u8Content) {
        if (TextUtils.isEmpty(m3u8Content)) {
            return null;
        }
        double shift = toSeconds(timeShift);
        double start = toSeconds(beginTime);
        List<SegmentTemp> segments = new ArrayList<>();
        double longest = 0;
        double duration = -1;
        for (String line : m3u8Content.split("\\r\\n|\\n|\\r")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(",");
                duration = Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim());
            } else if (!TextUtils.isEmpty(line) && !line.startsWith("#") && duration >= 0) {
                if (start + duration > shift) {
                    segments.add(new SegmentTemp(duration, absolute(basePath, line)));
                    longest = Math.max(longest, duration);
                }
                start += duration;
                duration = -1;
            }
        }
        if (segments.isEmpty()) {
            return null;
        }
        return new Object[]{(int) Math.ceil(longest), segments};
    }

    private static String absolute(String basePath, String line) {
        if (line.startsWith("http://") || line.startsWith("https://")) {
            return line;
        }
        if (line.startsWith("/")) {
            int hostEnd = basePath.indexOf("/", basePath.indexOf("://") + 3);
            return (hostEnd > 0 ? basePath.substring(0, hostEnd) : basePath) + line;
        }
        return basePath + (basePath.endsWith("/") ? "" : "/") + line;
    }
}
