package com.quavinia.base.play.source;

import android.text.TextUtils;

import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.manager.ChannelNavigator;
import com.quavinia.base.manager.EduManager;
import com.quavinia.base.server.LocalServerHandler;
import com.quavinia.base.util.TimeUtil;

import java.util.HashMap;

/**
 * jylb://&lt;sourceId&gt;: education channels. EduManager finds the programme at the play time
 * (the time-shift start, or now) in the channel's schedule and gives its play URL.
 */
public class EduUrlResolver extends UrlResolver {

    public static String scheme = "jylb://";

    private String header;

    public EduUrlResolver(String header) {
        this.header = header;
    }

    @Override
    public String resolve(String url) {
        String sourceId = stripScheme(url, scheme);
        if (TextUtils.isEmpty(sourceId)) {
            reportError(1, "教育源ID为空", url, "");
            return "";
        }
        // The schedule is cached under the channel id, as the guide loads it
        LiveChannel channel = ChannelNavigator.activeChannel;
        String channelId = channel != null && sourceId.equals(channel.getSourceId()) ? channel.getId() : sourceId;
        long playTime = startTime > 0 ? startTime : TimeUtil.currentTime();
        if (startTime > 0) {
            EduManager.getInstance().setTimeShift(startTime);
        }
        String date = TimeUtil.formatMillis(playTime, "yyyy-MM-dd");
        String playUrl = EduManager.getInstance().getPlayUrl(channelId, sourceId, date, playTime,
                new HashMap<>(LocalServerHandler.parseHeaders(header)));
        if (TextUtils.isEmpty(playUrl)) {
            reportError(3, "当前时段没有节目", url, "channel:" + channelId + " date:" + date);
            return "";
        }
        return playUrl;
    }
}
