package com.quavinia.base.play.source;

import android.text.TextUtils;

import com.quavinia.base.server.TimeshiftHandler;

/**
 * timeshift://&lt;provider&gt;/&lt;rest&gt;: the window from the time-shift start, served by the
 * local /timeshift route. Without a start time there is nothing to play.
 */
public class TimeshiftParser extends UrlResolver {

    public static String scheme = "timeshift://";

    private String header;

    public TimeshiftParser(String header) {
        this.header = header;
    }

    @Override
    public String resolve(String url) {
        String source = stripScheme(url, scheme);
        if (TextUtils.isEmpty(source) || startTime <= 0) {
            reportError(1, "时移参数缺失", url, "startTime:" + startTime);
            return "";
        }
        return TimeshiftHandler.buildUrl(source, startTime, header);
    }
}
