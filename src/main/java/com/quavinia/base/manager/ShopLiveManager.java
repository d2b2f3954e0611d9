/*
 * Turns a shop live stream into a rolling HLS playlist. play fetches stream data from a signed
 * URL, downloads its M3U8 and flattens the segment entries into a shared queue; each batch ends in
 * an end marker. A main-looper handler then rebuilds playlist every five seconds from the first
 * three queued entries and drops the head. When play finds fewer than six entries, it fetches the
 * next batch on the cache thread pool. stop keeps the channel's data and position for up to
 * fifteen minutes, so a later play of that channel resumes there.
 */
package com.quavinia.base.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ShopLiveData;
import com.quavinia.base.event.LoopShopEvent;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.ResultData;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.HttpUtils;
import com.quavinia.base.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ShopLiveManager {
    private static ShopLiveManager instance;

    private boolean running = false;

    private int prefetchCount = 3;       // 播放列表包含的分片数
    private int tsIndex = 0;  //当前位置下标
    /**
     * Seconds written as #EXT-X-TARGETDURATION. Each parsed M3U8 that declares a target duration
     * overwrites it.
     */
    private int targetDuration = 5;

    /**
     * Queue position saved by stop and restored from the cache. advanceSegment sets it to tsIndex
     * + 4, or to -1 when it reaches an end marker.
     */
    private int playIndex = 0;

    public static ShopLiveManager getInstance() {
        if (instance == null) {
            synchronized (ShopLiveManager.class) {
                if (instance == null) {
                    instance = new ShopLiveManager();
                }
            }
        }
        return instance;
    }

    private ShopLiveManager() {

    }

    private String channelId;

    private int refreshIntervalMs = 5 * 1000;
    private ShopLiveData currentData;

    /**
     * Stops startPlayback and prefetchMore from overlapping. It is volatile because prefetchMore
     * clears it on a pool thread.
     */
    private volatile boolean loading = false;

    /**
     * A resume entry is saved only when both a channel and data are present. It is keyed by
     * channel id and holds playIndex and the current time. Everything else is then cleared, so the
     * next play starts from scratch or from that entry.
     */
    public void stop() {
        if (!TextUtils.isEmpty(channelId) && currentData != null) {
            ShopLiveCache cache = new ShopLiveCache();
            cache.channelId = channelId;
            cache.data = currentData;
            cache.playIndex = playIndex;
            cache.timestamp = System.currentTimeMillis();
            entryCache.put(channelId, cache);
            Logger.info("ShopLiveManager", "stopTask:" + cache.playIndex);
        }
        this.channelId = null;
        currentData = null;
        lastData = null;
        running = false;
        tsIndex = 0;
        refreshHandler.cancelRefresh();
        segments.clear();
        playlist.delete(0, playlist.length());
        loading = false;
    }

    /**
     * Queue shared by the main-thread handler and the pool threads that append batches. Each
     * element is either an #EXTINF line plus CRLF and a URL, or the end marker.
     */
    private volatile List<String> segments = Collections.synchronizedList(new ArrayList<String>());
    private StringBuilder playlist = new StringBuilder();


    /**
     * Runs on the caller's thread, including the network request when there is no cache entry. A
     * failed or empty response leaves the queue empty, so the next play starts over.
     */
    private void startPlayback(final String liveUrl, final String channelId) {
        if (loading) return;
        loading = true;

        ShopLiveCache cacheEntry = getCachedEntry(channelId);
        if (cacheEntry == null) {
            Logger.info("ShopLiveManager", "没有缓存，走请求逻辑");
            String encodeUrl = CryptoUtils.signUrl(liveUrl);
            BaseRequest request = new GetRequest() {
                @Override
                public String getUrl() {
                    return encodeUrl;
                }
            };
            request.setRetryOnFailure(false);
            ResultData resultData = request.execute(ShopLiveData.class);
            if (resultData.getCode() == 200 && resultData.getData() != null) {
                ShopLiveData shopLiveData = (ShopLiveData) resultData.getData();
                if (shopLiveData != null && !TextUtils.isEmpty(shopLiveData.getM3u8Url())) {
                    // A fresh fetch starts at the first segment, with media sequence 0.
                    playIndex = 0;
                    List<String> list = buildSegments(shopLiveData.getM3u8Host(), shopLiveData.getM3u8Url());
                    shopLiveData.setM3u8List(list);

                    segments.addAll(shopLiveData.getM3u8List());
                    postLoopEvent(shopLiveData.getAdId(), channelId);
                    currentData = shopLiveData;


                    tsIndex = 0;
                    resetState();
                }
            }
            loading = false;
        } else { //缓存
            ShopLiveData shopLiveData = cacheEntry.data;
            List<String> list = buildSegments(shopLiveData.getM3u8Host(), shopLiveData.getM3u8Url());
            // The cached data's M3U8 is downloaded again to rebuild the segment list. If that
            // fails, nothing is queued.
            if (list == null) {
                loading = false;
                return;
            }
            currentData = cacheEntry.data;
            playIndex = cacheEntry.playIndex;
            // A saved position past the end of the rebuilt list restarts from its first segment.
            if (playIndex >= list.size()) {
                playIndex = 0;
            }
            Logger.info("ShopLiveManager", "使用缓存， tsPlayIndex:" + playIndex);
            List<String> tempList = list.subList(playIndex, list.size());
            segments.addAll(tempList);
            postLoopEvent(shopLiveData.getAdId(), channelId);

            // Inverse of playIndex = tsIndex + 4, so the media sequence resumes where it was. A
            // saved playIndex of 14 restarts at tsIndex 10 with segments taken from index 14; below
            // 4 it restarts at 0.
            tsIndex = Math.max(playIndex - 4, 0);
            resetState();
            loading = false;
        }
    }

    /**
     * Clears the playlist, restarts the handler cycle with an immediate advance, and only then
     * sets running. prefetchMore and appendSegments do nothing until running is set.
     */
    private void resetState() {
        playlist.delete(0, playlist.length());
        refreshHandler.cancelRefresh();
        refreshHandler.scheduleRefresh();
        running = true;
    }

    private ShopLiveData lastData;

    /**
     * The fetched batch is also kept in lastData. advanceSegment makes it currentData once it
     * passes the end marker of the batch before.
     */
    private void prefetchMore(final String liveUrl, final String channelId) {
        if (loading || !running) return;
        loading = true;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String encodeUrl = CryptoUtils.signUrl(liveUrl);
                BaseRequest request = new GetRequest() {
                    @Override
                    public String getUrl() {
                        return encodeUrl;
                    }
                };
                request.setRetryOnFailure(false);
                ResultData resultData = request.execute(ShopLiveData.class);
                if (resultData.getCode() == 200 && resultData.getData() != null) {
                    ShopLiveData shopLiveData = (ShopLiveData) resultData.getData();
                    if (shopLiveData != null && !TextUtils.isEmpty(shopLiveData.getM3u8Url())) {
                        List<String> list = buildSegments(shopLiveData.getM3u8Host(), shopLiveData.getM3u8Url());
                        shopLiveData.setM3u8List(list);
                        lastData = shopLiveData;
                        appendSegments(shopLiveData, channelId);
                    }
                }
                loading = false;
            }
        });
    }

    /**
     * A batch that arrives after stop is dropped, since running is then false.
     */
    private void appendSegments(ShopLiveData shopLiveData, String channelId) {
        if (shopLiveData == null || !shopLiveData.hasData() || !running) return;
        segments.addAll(shopLiveData.getM3u8List());
        postLoopEvent(shopLiveData.getAdId(), channelId);
    }

    /**
     * Needs more queued entries than prefetchCount (3); otherwise the playlist keeps its current
     * text. Example: queue [a, b, c, d] with tsIndex 7 gives a playlist with media sequence 7
     * listing a, b and c. The queue then becomes [b, c, d] and tsIndex 8, and the next tick does
     * nothing until a batch is appended.
     */
    private void advanceSegment() {
        if (prefetchCount >= segments.size()) return;
        playlist.delete(0, playlist.length());
        playlist.append("#EXTM3U").append("\r\n");
        playlist.append("#EXT-X-MEDIA-SEQUENCE:").append(tsIndex).append("\r\n");
        playlist.append("#EXT-X-VERSION:3").append("\r\n");
        playlist.append("#EXT-X-TARGETDURATION:").append(targetDuration).append("\r\n");

        // 更新 playlist 内容
        for (int i = 0; i < prefetchCount; i++) {
            String line = segments.get(i);
            // An end marker inside the window is removed and skipped, the following entry slides
            // into its place, and the next batch's data becomes current.
            if ("((----END----))".equals(line)) {
                segments.remove(i);
                i--;

                playIndex = -1;
                currentData = lastData;
                Logger.info("ShopLiveManager", "删除间隔，跳过");
                continue;
            }
            playlist.append(line).append("\r\n");
            playIndex = tsIndex + 4;
            Logger.info("ShopLiveManager", "tsPlayIndex 位置:" + playIndex + "  tsIndex：" + tsIndex);

        }

        // Only the head leaves the queue on each tick, so consecutive playlists overlap by two
        // entries and the media sequence rises by one.
        segments.remove(0);
        tsIndex++;
    }

    /**
     * An empty URL is ignored. With an empty queue, playback starts, from the cache when possible.
     * With fewer than six queued entries, more are fetched in the background. Otherwise only the
     * channel id is recorded.
     */
    public void play(final String liveUrl, final String channelId) {
        if (TextUtils.isEmpty(liveUrl)) return;
        this.channelId = channelId;

        if (segments.isEmpty()) {
            startPlayback(liveUrl, channelId);
        } else if (segments.size() < 6) {
            prefetchMore(liveUrl, channelId);
        }
    }

    @Nullable
    private List<String> buildSegments(String livePath, String url) {
        if (TextUtils.isEmpty(url)) return null;
        String text = HttpUtils.fetchText(url, null);
        if (TextUtils.isEmpty(text)) return null;

        List<String> list = new ArrayList<>();

        String[] items = text.split("#");
        for (int i = 0; i < items.length; i++) {
            String line = items[i];
            if (TextUtils.isEmpty(line)) continue;
            if (line.contains("EXT-X-TARGETDURATION:")) {
                targetDuration = Integer.valueOf(line.replace("EXT-X-TARGETDURATION:", ""));
                Logger.info("ShopLiveManager", "tsTime:" + targetDuration);
            }
            if (line.contains(".ts")) { // 找到.ts 结尾的
                // Without a comma the index is -1, so the time part is empty and the whole piece
                // becomes the URL.
                int index = line.indexOf(",");
                String timeStr = line.substring(0, index + 1);
                String realUrl = line.substring(index + 1);
                if (!realUrl.startsWith("http://")) {
                    realUrl = livePath + realUrl;
                }
                list.add("#" + timeStr + "\r\n" + realUrl);
            }
        }
        if (list.size() > 0) {
            list.add("((----END----))"); // 增加一个标姐 ，由于切换下个列表的
        }
        return list;
    }

    /**
     * 获取当前拼好的 M3U8 播放列表
     */
    public String getPlaylist() {
        return playlist.toString();
    }


    private SegmentRefreshHandler refreshHandler = new SegmentRefreshHandler();

    /**
     * Bound to the main looper, so each advanceSegment call from this handler runs on the main
     * thread. Message 1 reschedules itself after each tick until cancelRefresh.
     */
    private class SegmentRefreshHandler extends Handler {
        public SegmentRefreshHandler() {
            super(Looper.getMainLooper());
        }

        /**
         * Removes any pending tick first, so only one chain of message 1 is ever queued.
         */
        public void scheduleRefresh() {
            removeMessages(1);
            advanceSegment();
            sendEmptyMessageDelayed(1, refreshIntervalMs);
        }

        public void cancelRefresh() {
            removeMessages(1);
        }

        @Override
        public void handleMessage(Message msg) {
            // 定时 pop + push
            if (msg.what == 1) {
                advanceSegment();
                sendEmptyMessageDelayed(msg.what, refreshIntervalMs);
            }
        }
    }


    /**
     * Resume entries keyed by channel id. stop writes them, startPlayback reads them, and a newer
     * entry replaces an older one for the same channel.
     */
    private Map<String, ShopLiveCache> entryCache = new HashMap<>();

    /**
     * Returns an entry only if it names the same channel, has data with an M3U8 URL, and is at
     * most 15 minutes (900000 ms) old. An older entry is removed.
     */
    @Nullable
    private ShopLiveCache getCachedEntry(String channel) {
        if (TextUtils.isEmpty(channel)) return null;
        if (!entryCache.containsKey(channel)) return null;
        ShopLiveCache cacheEntry = entryCache.get(channel);
        if (cacheEntry == null
                || TextUtils.isEmpty(cacheEntry.channelId) || !channel.equals(cacheEntry.channelId)
                || cacheEntry.data == null || TextUtils.isEmpty(cacheEntry.data.getM3u8Url())) {
            return null;
        }
        long delta = System.currentTimeMillis() - cacheEntry.timestamp;
        if (delta > 15 * 60 * 1000) { //15分钟
            // 超过15分钟，删除缓存
            entryCache.remove(channel);
            Logger.info("ShopLiveManager", "超时，删除缓存");
            return null;
        }
        Logger.info("ShopLiveManager", "获取缓存");
        return cacheEntry;
    }

    private class ShopLiveCache {
        private String channelId;
        private ShopLiveData data;
        private long timestamp;
        private int playIndex = 0;
    }


    /**
     * Called for each batch queued, whether fresh, cached or appended, so subscribers get the ad
     * id of the latest batch.
     */
    public void postLoopEvent(String adId, String channelId) {
        EventBus.getDefault().post(new LoopShopEvent(adId, channelId));
    }
}
