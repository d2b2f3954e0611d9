/*
 * Gets a playlist URL from ChannelSourceResolver.resolveJstvSource and requests a 30-minute
 * starttime/endtime window from it. It parses the text with buildSegmentList and keeps the
 * playlist's own target duration. Any exception, including one from the resolver or the parser, is
 * caught and returns null.
 */
package com.quavinia.base.source2;

import com.quavinia.base.source.ChannelSourceResolver;
import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.TimeUtil;

import java.util.List;
import java.util.Map;

public class TimeShiftM3u8Source extends BaseTimeshiftRequest {

    public TimeShiftM3u8Source(long timeShift, String url, Map<String, String> headers) {
        super(timeShift, url, headers);
    }

    @Override
    public TimeshiftResult fetch() {
        try {
            String channelPath = getChannelPath();
            String[] channelParts = getChannelParts();
            long timeShiftSecond = timeShift / 1000000000000L > 0 ? timeShift / 1000 : timeShift;
            long end = timeShiftSecond + 30 * 60;

            ChannelSourceResolver sourceResolver = new ChannelSourceResolver();
            // Only element 0 of the resolver's result is used. It is resolved from the channel
            // path and the second channel part.
            String m3u8Url = sourceResolver.resolveJstvSource(channelPath, channelParts[1], headers)[0];
            // TimeUtil.currentTime() divided by 1000, modulo 100000, so for a non-negative time it
            // stays within 0 to 99999.
            int random = (int) (TimeUtil.currentTime() / 1000 % 100000);
            if (m3u8Url.contains("?")) {
                m3u8Url += "&starttime=" + timeShiftSecond + "&endtime=" + end + "&find=2&random=" + random;
            } else {
                m3u8Url += "?starttime=" + timeShiftSecond + "&endtime=" + end + "&find=2&random=" + random;
            }

            Logger.info("jstv", "m3u8Url:" + m3u8Url);

            // The content goes to buildSegmentList without an empty check, and an exception there
            // is caught below.
            String m3u8Content = HttpUtils.fetchTextWithNewlines(m3u8Url, headers);

            // With no slash in the query, this drops the file name together with the appended
            // query, leaving the playlist's directory.
            m3u8Url = m3u8Url.substring(0, m3u8Url.lastIndexOf("/"));

            Object[] segmentListData = buildSegmentList(timeShiftSecond, timeShiftSecond, m3u8Url, m3u8Content);
            if (null == segmentListData) {
                return null;
            }
            int targetDuration = (int) segmentListData[0];

            List<SegmentTemp> segmentList = (List<SegmentTemp>) segmentListData[1];
            // The window runs from timeShiftSecond to 1800 seconds later, for example 1700000000
            // to 1700001800.
            return new TimeshiftResult(targetDuration, timeShiftSecond, end, segmentList);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
