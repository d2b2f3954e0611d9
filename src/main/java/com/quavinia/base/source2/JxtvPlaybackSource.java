/*
 * Fetches a timeshift playlist by appending a 30-minute start/end window to the channel URL. It
 * then hands the playlist text to buildSegmentList and wraps the segments in a TimeshiftResult
 * spanning that window.
 */
package com.quavinia.base.source2;

import android.text.TextUtils;

import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.Logger;

import java.util.List;
import java.util.Map;

public class JxtvPlaybackSource extends BaseTimeshiftRequest {

    public JxtvPlaybackSource(long timeShift, String url, Map<String, String> headers) {
        super(timeShift, url, headers);
    }

    @Override
    public TimeshiftResult fetch() {
        String m3u8Url = url;
        // Values of 10^12 or more are read as milliseconds, so 1700000000000 becomes 1700000000
        // seconds, while 1700000000 is kept as is.
        long timeShiftSecond = timeShift / 1000000000000L > 0 ? timeShift / 1000 : timeShift;
        long end = timeShiftSecond + 30 * 60;
        // Joins with & when the URL already has a query, else starts one with ?.
        if (m3u8Url.contains("?")) {
            m3u8Url += "&start=" + timeShiftSecond + "&end=" + end;
        } else {
            m3u8Url += "?start=" + timeShiftSecond + "&end=" + end;
        }
        Logger.info("jxtv", "requestUrl:" + m3u8Url);

        HttpUtils.ResData data = HttpUtils.fetchFollowRedirect(m3u8Url, headers);

        if (data == null || data.getCode() != 200 || TextUtils.isEmpty(data.getData())) {
            return null;
        }

        // Segments resolve against the directory of the requested URL, not of any redirect target.
        m3u8Url = m3u8Url.substring(0, m3u8Url.lastIndexOf("/"));

        Object[] segmentListData = buildSegmentList(timeShiftSecond, timeShiftSecond, m3u8Url, data.getData());
        if (null == segmentListData) {
            return null;
        }

        List<SegmentTemp> segmentList = (List<SegmentTemp>) segmentListData[1];
        // A fixed target duration of 5 is used; the value buildSegmentList returns in element 0 is
        // ignored.
        return new TimeshiftResult(5, timeShiftSecond, end, segmentList);
    }
}
