/*
 * Finds the program airing at timeShift in the channel's daily list, gets its play URL through
 * MgotLiveResolver, follows the master playlist to its first media entry, and builds segments from
 * that playlist. An empty response or a missing program logs a reason under the mgothd tag and
 * returns null, and exceptions are caught and also give null. The result spans the program's start
 * and end, with half the playlist's target duration.
 */
package com.quavinia.base.source2;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.quavinia.base.bean.MGData;
import com.quavinia.base.play.source.MgotLiveResolver;
import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.TimeUtil;

import java.util.List;
import java.util.Map;

public class MiguProgramSource extends BaseTimeshiftRequest {
    public MiguProgramSource(long timeShift, String url, Map<String, String> headers) {
        super(timeShift, url, headers);
    }

    /**
     * Returns the first non-null program whose range holds timeShift, start included and end
     * excluded. It returns null for a null data object or list, or when nothing matches.
     */
    private MGData.MGProgram findProgram(long timeShift, MGData mgData) {


        if (null == mgData || null == mgData.getList()) {
            return null;
        }

        for (MGData.MGProgram mgProgram : mgData.getList()) {
            if (mgProgram == null) {
                continue;
            }
            if (mgProgram.getStartTime() <= timeShift && timeShift < mgProgram.getEndTime()) {
                return mgProgram;
            }
        }

        return null;
    }

    @Override
    public TimeshiftResult fetch() {
        try {
            String[] channelParts = getChannelParts();
            // The day path is timeShift formatted as yyyyMMdd, and this list is fetched without
            // headers.
            String requestUrl = "http://live.miguvideo.com/live/v2/tv-programs-data/" + channelParts[1] + "/" + TimeUtil.formatWith(timeShift, "yyyyMMdd");
            Log.i("mgothd", "节目请求链接:" + requestUrl);
            String programListText = HttpUtils.fetchText(requestUrl, null);

            if (TextUtils.isEmpty(programListText)) {
                Log.i("mgothd", "节目信息为空");
                return null;
            }
            Gson gson = new Gson();
            MGData mgData = gson.fromJson(programListText, MGData.class);

            if (null == mgData) {
                Log.i("mgothd", "json转换为空");
                return null;
            }

            MGData.MGProgram mgProgram = findProgram(timeShift, mgData);
            if (null == mgProgram) {
                Log.i("mgothd", "没有节目信息，无法定位时移位置");
                return null;
            }
            Log.i("mgothd", "选中节目:" + mgProgram.getContName());

            // MgotLiveResolver is built with null and asked for the play URL of the selected
            // program's contId.
            String m3u8Url = new MgotLiveResolver(null).fetchPlayUrl(mgProgram.getContId());
            Log.i("mgothd", "m3u8Url:" + m3u8Url);
            HttpUtils.ResData m3u8Result = HttpUtils.fetchFollowRedirect(m3u8Url, headers);

            Log.i("mgothd", "m3u8Result:" + m3u8Result);
            if (null == m3u8Result || TextUtils.isEmpty(m3u8Result.getData())) {
                Log.i("mgothd", "m3u8Result 数据为空");
                return null;
            }

            // Taken from getRedirHost, the URL reached after redirects. The prefix keeps its
            // trailing slash, so the relative media entry is appended directly.
            String m3u8PathPrex = m3u8Result.getRedirHost();
            m3u8PathPrex = m3u8PathPrex.substring(0, m3u8PathPrex.lastIndexOf("/")) + "/";


            // 分割 M3U8 文件内容
            String[] m3u8ResultArray = m3u8Result.getData().split("\\n|\\r\\n|\\r");

            if (m3u8ResultArray.length == 0) {
                Log.i("mgothd", "m3u8ResultArray 数组为空");
                return null;
            }

            String m3u8Path = null;

            // 查找第一个非空的非注释行
            for (String line : m3u8ResultArray) {
                // A line containing # anywhere is skipped, not only a line that starts with it.
                if (!TextUtils.isEmpty(line) && !line.contains("#")) {
                    m3u8Path = line;
                    break;
                }
            }

            if (TextUtils.isEmpty(m3u8Path)) {
                Log.i("mgothd", "m3u8Path 为空");
                return null;
            }

            String playM3u8Content = HttpUtils.fetchTextWithNewlines(m3u8PathPrex + m3u8Path, headers);

            if (TextUtils.isEmpty(playM3u8Content)) {

                Log.i("mgothd", "playM3u8Content 为空  头部:\n" + headers);
                return null;
            }

            // Segments resolve against the same prefix as the media playlist, and the program's
            // start time is passed as the begin time.
            Object[] segmentListData = buildSegmentList(timeShift, mgProgram.getStartTime(), m3u8PathPrex, playM3u8Content);
            if (null == segmentListData) {
                return null;
            }
            int targetDuration = (int) segmentListData[0];

            // Integer halving, so a target duration of 10 gives 5 and 7 gives 3.
            targetDuration /= 2;

            List<SegmentTemp> segmentList = (List<SegmentTemp>) segmentListData[1];
            return new TimeshiftResult(targetDuration, mgProgram.getStartTime(), mgProgram.getEndTime(), segmentList);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
