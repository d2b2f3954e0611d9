/*
 * Gives the stations that describe their look-back in an XML document one shared fetch. A subclass
 * supplies the request URL, and fetch downloads it and takes the first http(s) link containing
 * ".m3u8". It downloads that playlist, following redirects, and keeps its segments from the
 * time-shift point. The reported window is always 30 minutes from that point, whatever the
 * playlist holds.
 */
package com.quavinia.base.source2;

import android.text.TextUtils;

import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.Logger;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stations that describe the programme at a time in an XML document: the first m3u8 URL in it is
 * the playlist of a 30-minute window from the time-shift point.
 */
public abstract class BaseXmlTimeshiftRequest extends BaseTimeshiftRequest {

    /**
     * The lazy part stops at the first ".m3u8", and any query after it is taken up to a quote,
     * angle bracket or whitespace.
     */
    private static final Pattern M3U8_URL = Pattern.compile("https?://[^\"'<>\\s]+?\\.m3u8[^\"'<>\\s]*");

    public BaseXmlTimeshiftRequest(long timeShift, String url, Map<String, String> headers) {
        super(timeShift, url, headers);
    }

    public abstract String getRequestUrl();

    @Override
    public TimeshiftResult fetch() {
        try {
            String requestUrl = getRequestUrl();
            String xml = HttpUtils.fetchText(requestUrl, headers);
            if (TextUtils.isEmpty(xml)) {
                return null;
            }
            Matcher m = M3U8_URL.matcher(xml);
            if (!m.find()) {
                Logger.info("timeshift", "no playlist in " + requestUrl);
                return null;
            }
            // XML writes '&' as "&amp;", so the query is unescaped before the link is fetched.
            String m3u8Url = m.group().replace("&amp;", "&");
            HttpUtils.ResData data = HttpUtils.fetchFollowRedirect(m3u8Url, headers);
            if (data == null || data.getCode() != 200 || TextUtils.isEmpty(data.getData())) {
                return null;
            }
            String base = TextUtils.isEmpty(data.getRedirHost()) ? m3u8Url : data.getRedirHost();
            int queryStart = base.indexOf("?");
            // The query is cut off first so that a '/' inside it can't be taken as the directory
            // end.
            if (queryStart >= 0) base = base.substring(0, queryStart);
            long timeShiftSecond = toSeconds(timeShift);
            // Begin and shift are the same point, so every segment with a positive duration is
            // kept. The base is passed without its trailing '/', which absolute adds back.
            Object[] segmentListData = buildSegmentList(timeShiftSecond, timeShiftSecond, base.substring(0, base.lastIndexOf("/")), data.getData());
            if (segmentListData == null) {
                return null;
            }
            List<SegmentTemp> segmentList = (List<SegmentTemp>) segmentListData[1];
            // The end time is the start plus 1800 seconds.
            return new TimeshiftResult((int) segmentListData[0], timeShiftSecond, timeShiftSecond + 30 * 60, segmentList);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
