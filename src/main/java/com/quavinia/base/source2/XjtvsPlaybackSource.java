/*
 * Gets an authorized URL from XjtvSource and appends lhs_ start and end parameters for a 30-minute
 * window. It then builds a TimeshiftResult with a fixed target duration of 5 from the fetched
 * playlist. An empty url, a non-200 or empty response, or no segment data gives null.
 */
package com.quavinia.base.source2;

import android.text.TextUtils;

import com.quavinia.base.source.XjtvSource;
import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.Logger;

import java.util.List;
import java.util.Map;

public class XjtvsPlaybackSource extends BaseTimeshiftRequest {

    public XjtvsPlaybackSource(long timeShift, String url, Map<String, String> headers) {
        super(timeShift, url, headers);
    }

    @Override
    public TimeshiftResult fetch() {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String[] channelParts = getChannelParts();

        XjtvSource xjtvSource = new XjtvSource();
        // The authorized URL is derived from the original url, the second channel part and the
        // caller's headers.
        String newUrl = xjtvSource.getXjtvAuthUrl(url, channelParts[1], headers);

        // Values of 10^12 or more are treated as milliseconds, so 1700000000000 becomes 1700000000
        // and end becomes 1700001800.
        long timeShiftSecond = timeShift / 1000000000000L > 0 ? timeShift / 1000 : timeShift;
        long end = timeShiftSecond + 30 * 60;
        if (newUrl.contains("?")) {
            newUrl += "&lhs_start=1&lhs_start_unix_s_0=" + timeShiftSecond + "&lhs_vodend_unix_s_0=" + end;
        } else {
            newUrl += "?lhs_start=1&lhs_start_unix_s_0=" + timeShiftSecond + "&lhs_vodend_unix_s_0=" + end;
        }

        Logger.info("xjtvs", "m3u8Url:" + newUrl);
        HttpUtils.ResData data = HttpUtils.fetchFollowRedirect(newUrl, headers);
        if (data == null || data.getCode() != 200 || TextUtils.isEmpty(data.getData())) {
            return null;
        }

        // Segments resolve against the directory of the authorized URL, not of any redirect
        // target.
        Object[] segmentListData = buildSegmentList(timeShiftSecond, timeShiftSecond, newUrl.substring(0, newUrl.lastIndexOf("/")), data.getData());

        if (null == segmentListData) {
            return null;
        }

        List<SegmentTemp> segmentList = (List<SegmentTemp>) segmentListData[1];
        return new TimeshiftResult(5, timeShiftSecond, end, segmentList);
    }
}
