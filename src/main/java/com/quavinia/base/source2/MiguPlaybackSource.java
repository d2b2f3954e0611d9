/*
 * Resolves a timeshift playlist in four HTTP steps: the day's program list for the channel, the
 * play URL for the contId of the program covering timeShift, a master playlist whose last .m3u8
 * line picks a variant, and that variant's segment list. Each step returns null on an empty or
 * failed response. Any exception, such as a JSON parse error, is caught and also gives null. The
 * result spans the chosen program's start and end times.
 */
package com.quavinia.base.source2;

import android.text.TextUtils;

import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.TimeUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiguPlaybackSource extends BaseTimeshiftRequest {
    public MiguPlaybackSource(long timeShift, String url, Map<String, String> headers) {
        super(timeShift, url, headers);
    }


    @Override
    public TimeshiftResult fetch() {

        try {
            String[] channelParts = getChannelParts();
            // The date of timeShift as yyyyMMdd, parsed into an integer for the program-list path.
            int beginTimeNum = Integer.valueOf(TimeUtil.formatMillis(timeShift, "yyyyMMdd"));
            String srcUrl = "http://webapi.miguvideo.com/gateway/live/v2/tv-programs-data/" + channelParts[1] + "/" + beginTimeNum;

            Logger.info("mgot", "srcUrl:" + srcUrl);

            String json = HttpUtils.fetchText(srcUrl, headers);

            if (TextUtils.isEmpty(json)) {
                return null;
            }

            long beginTime, endTime;
            String contId = null;
            JSONObject jsonObject = new JSONObject(json);
            JSONObject body = jsonObject.getJSONObject("body");
            JSONArray program = body.getJSONArray("program");
            JSONArray content = program.getJSONObject(0).getJSONArray("content");

            // Both stay 0, and contId stays null, when no program covers timeShift.
            beginTime = endTime = 0;

            // A range includes its start and excludes its end, and the loop does not break, so if
            // ranges overlap the last match wins.
            for (int i = 0; i < content.length(); i++) {
                JSONObject data = content.getJSONObject(i);
                long startTime = data.getLong("startTime");
                long contentEndTime = data.getLong("endTime");
                if (timeShift >= startTime && timeShift < contentEndTime) {
                    Logger.info("mgot", "时移节目:" + data.getString("contName"));
                    contId = data.getString("contId");
                    beginTime = startTime;
                    endTime = contentEndTime;
                }
            }

            // clientId is a fresh random 32-character id on each call.
            String miguJsonUrl = "http://webapi.miguvideo.com/gateway/playurl/v2/play/playurlh5?contId=" +
                    contId + "&rateType=4&clientId=" + randomId(32) + "&channelId=0131_10010001005";

            // A new map that shadows the field. Only the caller's User-Agent is carried over, as a
            // null value if the caller gave none, plus the terminalId header.
            Map<String, String> headers = new HashMap<>();
            if (null != this.headers) {
                headers.put("User-Agent", this.headers.get("User-Agent"));
            }
            headers.put("terminalId", "www");
            String miguJsonStr = HttpUtils.fetchText(miguJsonUrl, headers);

            Logger.info("mgot", "miguJsonUrl:" + miguJsonUrl + "  miguJsonStr:" + miguJsonStr);
            if (TextUtils.isEmpty(miguJsonStr)) {
                return null;
            }

            JSONObject playJson = new JSONObject(miguJsonStr);
            JSONObject playBody = playJson.getJSONObject("body");
            JSONObject urlInfo = playBody.getJSONObject("urlInfo");

            String playUrl = urlInfo.getString("url");

            if (TextUtils.isEmpty(playUrl)) {
                return null;
            }

            Logger.info("mgot", "m3u8Url1:" + playUrl);

            // The caller's full headers are used again from here on.
            HttpUtils.ResData data = HttpUtils.fetchFollowRedirect(playUrl, this.headers);
            String m3u8HostPath = playUrl;

            // The base is the directory of the URL the redirects ended at, else of the first URL.
            if (null != data && !TextUtils.isEmpty(data.getRedirHost())) {
                m3u8HostPath = data.getRedirHost();
            }
            m3u8HostPath = m3u8HostPath.substring(0, m3u8HostPath.lastIndexOf("/"));

            String[] lines = data.getData().split("\\n");
            if (lines.length < 2) {
                return null;
            }
            int i = lines.length - 1;
            String variantUrl = null;
            for (; i >= 0; i--) {
                String line = lines[i];
                if (!TextUtils.isEmpty(line) && line.contains(".m3u8")) {
                    if (!line.startsWith("http://") && !line.startsWith("https://")) {
                        line = m3u8HostPath + "/" + line;
                    }
                    variantUrl = line;
                    break;
                }
            }

            if (TextUtils.isEmpty(variantUrl)) {
                return null;
            }

            Logger.info("mgot", "m3u8Url2:" + variantUrl);

            data = HttpUtils.fetchFollowRedirect(variantUrl, this.headers);

            if (null == data || data.getCode() != 200 || TextUtils.isEmpty(data.getData())) {
                return null;
            }

            // Segment paths resolve against the directory of the variant playlist, variantUrl.
            Object[] segmentListData = buildSegmentList(timeShift, beginTime, variantUrl.substring(0, variantUrl.lastIndexOf("/")), data.getData());
            if (null == segmentListData) {
                return null;
            }
            // Element 0 of buildSegmentList's result is the target duration and element 1 the
            // segment list.
            int targetDuration = (int) segmentListData[0];

            List<SegmentTemp> segmentList = (List<SegmentTemp>) segmentListData[1];
            return new TimeshiftResult(targetDuration, beginTime, endTime, segmentList);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each of the length characters is drawn from the 15 symbols 1 to 9 and A to F. nextInt(15)
     * yields 0 to 14, exactly the alphabet's indices.
     */
    private String randomId(int length) {
        StringBuffer stringBuffer = new StringBuffer();
        SecureRandom secureRandom = new SecureRandom();
        for (int i = 0; i < length; i++) {
            stringBuffer.append("123456789ABCDEF".charAt(secureRandom.nextInt(15)));
        }
        return stringBuffer.toString();
    }
}
