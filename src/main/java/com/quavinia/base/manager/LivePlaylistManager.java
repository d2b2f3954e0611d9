/*
 * Produces a three-entry HLS media playlist for one live stream, naming each segment by its start
 * time in epoch seconds. The first getPlaylist starts a background thread that rewrites the shared
 * StringBuilder every segmentDuration seconds and moves the window forward one segment each time;
 * callers read the text under the builder's lock. Time comes from the device clock or, after
 * setUseServerTime(true), from PlaybackTimer's played time. reset stops the thread and clears the
 * text, so the next getPlaylist starts afresh.
 */
package com.quavinia.base.manager;

import android.text.TextUtils;

import com.quavinia.base.util.TimeUtil;

/***
 * 直播播放列表(m3u8)生成器，后台线程按片段时长定时刷新
 */
public class LivePlaylistManager {
    private static LivePlaylistManager instance;
    private boolean started = false;
    private PlaylistUpdater updater;

    private volatile StringBuilder playlist = new StringBuilder();

    private int segmentCount = 3;
    private int segmentDuration = 5;// 以秒为单位

    // 起始片段时间：比当前时间提前100秒，按10秒对齐，再前移整个列表的时长
    private long getStartSequence() {
        long currentTime = getCurrentTime();
        currentTime -= 100;
        // With the defaults, a time of 1007 becomes 907, is aligned down to 900, and minus 15
        // gives 885.
        return currentTime - currentTime % 10 - (segmentCount * segmentDuration);
    }

    private LivePlaylistManager() {
    }

    public static LivePlaylistManager getInstance() {
        if (instance == null) {
            synchronized (LivePlaylistManager.class) {
                if (instance == null) {
                    instance = new LivePlaylistManager();
                }
            }
        }
        return instance;
    }

    private boolean useServerTime = false;

    private long getCurrentTime() {
        if (useServerTime) {
            return PlaybackTimer.getInstance().getPlayedTime() / 1000;
        } else {
            return TimeUtil.currentTime() / 1000;
        }
    }

    private void stopUpdater() {
        if (updater != null) {
            updater.quit();
            updater = null;
        }
    }

    public void setUseServerTime(boolean useServerTime) {
        // reset clears useServerTime, so the flag has to be set after it.
        reset();
        this.useServerTime = useServerTime;
    }

    /***
     * 启动播放列表刷新
     *
     * @param streamId
     * @param key
     * @param host
     */
    private void startUpdater(String streamId, String key, String host) {
        stopUpdater();
        updater = new PlaylistUpdater(streamId, host, key);
        updater.start();
    }

    public String getPlaylist(String streamId, String key, String host) {
        // Only the first call after a reset starts the updater; later calls return the running
        // stream's text even when they pass another streamId, key or host.
        if (!started) {
            started = true;
            startUpdater(streamId, key, host);
        }
        synchronized (playlist) {
            return playlist.toString();
        }
    }

    private String getHostOrDefault(String domain) {
        return TextUtils.isEmpty(domain) ? "wangsu2.live.pptv.com" : domain;
    }

    public void reset() {
        started = false;
        useServerTime = false;
        stopUpdater();
        if (playlist.length() > 0) {
            playlist.delete(0, playlist.length());
        }
    }

    private class PlaylistUpdater extends Thread {
        private String streamId;
        private String host;
        private String key;
        private long sequence = 0;
        private int mediaSequence = 0;
        private boolean running = true;

        public PlaylistUpdater(String streamId, String host, String key) {
            mediaSequence = 0;
            this.streamId = streamId;
            this.host = host;
            this.key = key;
            running = true;
            sequence = getStartSequence();
            // Filling the text here, before the thread starts, lets the first getPlaylist return a
            // full playlist rather than an empty string.
            updatePlaylist();
        }

        private void updatePlaylist() {
            long currentTime = getCurrentTime();
            int i = 0;
            //确定是否有足够的片段
            int interval = (segmentCount - 1) * segmentDuration;
            //如果当前最新的片段时间超过当前时间，则前移
            if (sequence + interval >= currentTime) {
                while (true) {
                    // Take interval 10 and a time of 1000: sequence 992 gives 1002, so it steps
                    // back once to 987, which gives 997 and stops. After a single step, the later
                    // increment cancels the decrement and the media sequence number repeats.
                    if (sequence + interval >= currentTime) {
                        sequence = sequence - segmentDuration;
                        i++;
                    } else {
                        break;
                    }
                }
                if (i == 1) {//如果前移1次
                    mediaSequence--;
                }
            }
            synchronized (playlist) {
                if (playlist.length() > 0) {
                    playlist.delete(0, playlist.length());
                }
                playlist.append("#EXTM3U")
                        .append("\r\n");
                playlist.append("#EXT-X-MEDIA-SEQUENCE:").append(mediaSequence)
                        .append("\r\n");
                playlist.append("#EXT-X-VERSION:3")
                        .append("\r\n");
                playlist.append("#EXT-X-TARGETDURATION:").append(segmentDuration)
                        .append("\r\n");
                for (i = 0; i < segmentCount; i++) {
                    playlist.append("#EXTINF:").append(segmentDuration)
                            .append(",")
                            .append("\r\n");
                    // Entries name the segments starting at sequence, sequence+5 and sequence+10,
                    // for example 885, 890 and 895; an empty host falls back to a fixed default.
                    playlist.append("http://" + getHostOrDefault(host) + "/live/")
                            .append(streamId).append("/")
                            .append((sequence + i * segmentDuration))
                            .append(".ts?type=mhpptv&k=").append(key)
                            .append("\r\n");
                }
            }
            // Advancing one segment per pass matches the sleep in run, which keeps the window at
            // the same distance behind the clock.
            sequence = sequence + segmentDuration;
            mediaSequence++;
        }

        public void quit() {
            // The loop sees this only after its current sleep, because the thread is not
            // interrupted.
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    updatePlaylist();
                    Thread.sleep(segmentDuration * 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
