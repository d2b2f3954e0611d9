/*
 * Resolves the channel's live playlist URL through KankanParser and adds a 30-minute
 * starttime/endtime window. It then turns the fetched playlist into a TimeshiftResult with a fixed
 * target duration of 5. An empty url, a non-200 or empty response, or no segment data gives null.
 */
package com.quavinia.base.source2;

import android.text.TextUtils;

import com.quavinia.base.play.source.KankanParser;
import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.Logger;

import java.util.List;
import java.util.Map;

public class ShtvPlaybackSource extends BaseTimeshiftRequest {
    public ShtvPlaybackSource(long timeShift, String url, Map<String, String> headers) {
        super(timeShift, url, headers);
    }

    @Override
    public TimeshiftResult fetch() {
        if (url.isEmpty()) {
            return null;
        }

        String[] channelParts = getChannelParts();
        KankanParser kankanSource = new KankanParser(null);
        String m3u8Url = kankanSource.resolve("shtv://" + channelParts[1]);

        // Values of 10^12 or more are read as milliseconds and divided down to seconds, and the
        // window ends 1800 seconds later.
        long timeShiftSecond = timeShift / 1000000000000L > 0 ? timeShift / 1000 : timeShift;
        long end = timeShiftSecond + 30 * 60;
        if (m3u8Url.contains("?")) {
            m3u8Url += "&starttime=" + timeShiftSecond + "&endtime=" + end;
        } else {
            m3u8Url += "?starttime=" + timeShiftSecond + "&endtime=" + end;
        }

        Logger.info("shtv", "m3u8Url:" + m3u8Url);
        HttpUtils.ResData data = HttpUtils.fetchFollowRedirect(m3u8Url, headers);

        if (data == null || data.getCode() != 200 || TextUtils.isEmpty(data.getData())) {
            return null;
        }

        // Segment paths resolve against the directory of the built URL, not of any redirect
        // target.
        String dataBaseUrl = m3u8Url.substring(0, m3u8Url.lastIndexOf("/"));
        Object[] segmentListData = buildSegmentList(timeShiftSecond, timeShiftSecond, dataBaseUrl, data.getData());

        if (null == segmentListData) {
            return null;
        }

        List<SegmentTemp> segmentList = (List<SegmentTemp>) segmentListData[1];
        return new TimeshiftResult(5, timeShiftSecond, end, segmentList);
    }


}
