/*
 * Serves programme guide data for channels and classes from DataStore and falls back to network
 * requests when nothing is stored. Fetch methods check the store, then either queue a task whose
 * result returns to the caller's EpgCallback through the application handler, or send a
 * ChannelEpgRequest or ClazzEpgRequest. pendingRequests keeps one request per id and date in
 * flight, failedRequests stops repeat class requests after a null load, and the onXxxLoaded
 * methods store results and announce them on EventBus.
 */
package com.quavinia.galaxy.hepler;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ChannelEpgList;
import com.quavinia.base.bean.ClazzEpgList;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.event.EpgClazzEvent;
import com.quavinia.base.event.EpgUpdateEvent;
import com.quavinia.base.manager.EduManager;
import com.quavinia.base.util.DataStore;
import com.quavinia.galaxy.request.ChannelEpgRequest;
import com.quavinia.galaxy.request.ClazzEpgRequest;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EpgCache {
    private static EpgCache instance;
    /**
     * Read and replaced from pool threads by CurrentEpgTask and PrevNextEpgTask, which reload it
     * only when the class id or date changes.
     */
    ClazzEpgList currentClazzEpg;  //当前班级epg 全部

    /**
     * Keys of requests in flight, built as id plus date with no separator, so class "c7" with date
     * "0301" gives "c70301". Class and channel requests share this list, and a key leaves it only
     * in onXxxLoaded or clearPending.
     */
    private List<String> pendingRequests = new ArrayList<>();
    /**
     * Class keys whose load returned null; fetchClazzEpg answers null for them at once until
     * clearPending runs.
     */
    private List<String> failedRequests = new ArrayList<>();

    private EpgCache() {
    }

    public static EpgCache getInstance() {
        if (instance == null) {
            synchronized (EpgCache.class) {
                if (instance == null) {
                    instance = new EpgCache();
                }
            }
        }
        return instance;
    }

    public interface EpgCallback {
        //渠道结果返回
        void onEpgResult(String channelId, List<LiveEpg> epgList);
    }

    //通道ID+日期
    private String channelCacheKey(String channelId, String date) {
        return "epg_cache_" + channelId + "_" + date;
    }

    /**
     * Every DataStore call here takes the old and new key as a pair, so both forms for one id and
     * date are always built together.
     */
    private String channelCacheKeyNew(String channelId, String date) {
        return "epg_cache_new_" + channelId + "_" + date;
    }

    //班级id+日期
    private String clazzCacheKey(String clazzId, String date) {
        return "epg_clazz_cache_" + clazzId + "_" + date;
    }

    private String clazzCacheKeyNew(String clazzId, String date) {
        return "epg_clazz_cache_new_" + clazzId + "_" + date;
    }

    /**
     * Returns null when the store holds nothing under the pair; a stored object of another type
     * makes the cast throw ClassCastException.
     */
    @Nullable
    final ChannelEpgList loadChannelEpgList(String cacheKey, String cacheKeyNew) {
        ChannelEpgList epgList = null;
        Object object = DataStore.get(cacheKey, cacheKeyNew);
        if (object != null) {
            epgList = (ChannelEpgList) object;
        }
        return epgList;
    }

    /**
     * Same lookup, cast to the class-wide list; called on pool threads by the class tasks.
     */
    @Nullable
    final ClazzEpgList loadClazzEpgList(String cacheKey, String cacheKeyNew) {
        ClazzEpgList epgList = null;
        Object object = DataStore.get(cacheKey, cacheKeyNew);
        if (object != null) {
            epgList = (ClazzEpgList) object;
        }
        return epgList;
    }

    /**
     * 拉取之后的 当前和下个epg信息
     *
     * @param classId 班级id
     * @param channelId 通道id
     * @param date 日期
     * @param epgCallback 结果
     */
    public void fetchChannelEpg(String classId, String channelId, String date, EpgCallback epgCallback) {
        if (epgCallback == null) {
            return;
        }
        if (TextUtils.isEmpty(classId) || TextUtils.isEmpty(date)) {
            epgCallback.onEpgResult(classId, null);
            return;
        }

        String cacheKey = clazzCacheKey(classId, date);
        String cacheKeyNew = clazzCacheKeyNew(classId, date);
        // Even with the class cached, the answer comes later from PrevNextEpgTask through the
        // handler; otherwise the caller gets an immediate null and the class data is requested
        // unless a request is already pending.
        if (DataStore.contains(cacheKey,cacheKeyNew)) {
            BaseApplication.getCacheThreadPool().execute(new PrevNextEpgTask(this, classId, date, cacheKey, cacheKeyNew, channelId, epgCallback));
        } else {
            epgCallback.onEpgResult(channelId, null);
            String key = classId + date;
            if (pendingRequests.contains(key)) {
                return;
            }
            new ClazzEpgRequest(key, classId, date).requestEpg();
            pendingRequests.add(key);
        }
    }

    /**
     * 从缓存获取当前epg，没有缓存时从网络拉取班级epg数据
     *
     * @param classId 班级id
     * @param channelId 通道id
     * @param date 日期
     * @param epgCallback 结果
     */
    public void fetchClazzEpg(String classId, String channelId, String date, EpgCallback epgCallback) {
        if (epgCallback == null) {
            return;
        }
        // A class and date whose last load failed is answered null at once, so a failing request
        // is not repeated on each call.
        if (TextUtils.isEmpty(classId) || TextUtils.isEmpty(date) || failedRequests.contains(classId + date)) {
            epgCallback.onEpgResult(classId, null);
            return;
        }

        String cacheKey = clazzCacheKey(classId, date);
        String cacheKeyNew = clazzCacheKeyNew(classId, date);
        if (DataStore.contains(cacheKey,cacheKeyNew)) {
            // CurrentEpgTask calls back only when it finds the channel and date; on a miss the
            // caller hears nothing.
            BaseApplication.getSingleThreadPool().execute(new CurrentEpgTask(this, classId, date, cacheKey, cacheKeyNew, channelId, epgCallback));
        } else {
            // Unlike fetchChannelEpg, no null reply is sent while the class data is requested; the
            // caller can learn of the result from the EpgClazzEvent that onClazzEpgLoaded leads
            // to.
            String key = classId + date;
            if (pendingRequests.contains(key)) {
                return;
            }
            new ClazzEpgRequest(key, classId, date).requestEpg();
            pendingRequests.add(key);
        }
    }

    public void fetchEpgWithCache(boolean isQuick, String classId, String channelId, String date, EpgCallback epgCallback) {
        if (epgCallback == null) {
            return;
        }
        // The quick path skips the empty-argument checks and the store, and asks EduManager on a
        // pool thread.
        if (isQuick) {
            BaseApplication.getCacheThreadPool().execute(new ClazzEpgFetchTask(this, channelId, classId, date, epgCallback));
            return;
        }
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(channelId)) {
            epgCallback.onEpgResult(channelId, null);
            return;
        }
        String cacheKey = channelCacheKey(channelId, date);
        String cacheKeyNew = channelCacheKeyNew(channelId, date);
        if (DataStore.contains(cacheKey, cacheKeyNew)) {
            BaseApplication.getCacheThreadPool().execute(new ChannelEpgLoadTask(this, cacheKey, cacheKeyNew, epgCallback, channelId));
        } else {
            // An uncached channel gets no reply here; loaded data arrives later as an
            // EpgUpdateEvent from onChannelEpgLoaded.
            String key = channelId + date;
            if (pendingRequests.contains(key)) {
                return;
            }
            new ChannelEpgRequest(key, channelId, date).requestEpg();
            pendingRequests.add(key);
        }
    }

    /**
     * 是否含有缓存
     */
    public boolean hasCachedEpg(boolean isQuick, String channelId, String date) {
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(date)) {
            return false;
        }
        if (isQuick) {
            // Every dash is removed first, so "a-b-c" becomes "abc".
            final String realDate = date.replace("-", "");
            return EduManager.getInstance().hasCachedChannel(channelId, realDate);
        } else {
            String cacheKey = channelCacheKey(channelId, date);
            String cacheKeyNew = channelCacheKeyNew(channelId, date);
            return DataStore.contains(cacheKey, cacheKeyNew);
        }
    }

    public List<LiveEpg> getCachedEpgList(boolean isQuick, String channelId, String date) {
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(date)) {
            return null;
        }
        if (isQuick) {
            return EduManager.getInstance().getEpgs(channelId, date);
        } else {
            // This branch reads the store synchronously on the calling thread.
            String cacheKey = channelCacheKey(channelId, date);
            String cacheKeyNew = channelCacheKeyNew(channelId, date);
            ChannelEpgList channelEpgs = loadChannelEpgList(cacheKey, cacheKeyNew);
            if (channelEpgs != null) {
                return channelEpgs.getList();
            }
            return null;
        }

    }

    /**
     * 获取指定时间之后开始的epg
     */
    public void fetchCurrentEpg(String channelId, String date, String time, EpgCallback epgCallback) {
        if (epgCallback == null) {
            return;
        }
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(channelId)) {
            epgCallback.onEpgResult(channelId, null);
            return;
        }
        String cacheKey = channelCacheKey(channelId, date);
        String cacheKeyNew = channelCacheKeyNew(channelId, date);
        // Only stored data is searched; an uncached channel and date gets null at once and no
        // request is sent.
        if (!DataStore.contains(cacheKey, cacheKeyNew)) {
            epgCallback.onEpgResult(channelId, null);
            return;
        }
        BaseApplication.getCacheThreadPool().execute(new CurrentChannelEpgTask(this, cacheKey, cacheKeyNew, time, epgCallback, channelId));
    }

    /**
     * The keys come from the list's own class id and date, and the event follows the write, so a
     * handler reading the store finds the data.
     */
    private void saveClazzEpg(final ClazzEpgList epgList) {
        if (epgList == null) {
            return;
        }
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace(clazzCacheKey(epgList.getClazzId(), epgList.getDate()), clazzCacheKeyNew(epgList.getClazzId(), epgList.getDate()), epgList);
                EventBus.getDefault().post(new EpgClazzEvent(epgList.getClazzId()));
            }
        });
    }

    /**
     * No event is posted here, because onChannelEpgLoaded has already posted one carrying the list
     * before queuing this write.
     */
    private void saveChannelEpg(final ChannelEpgList channelEpgs) {
        if (channelEpgs == null) {
            return;
        }
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace(channelCacheKey(channelEpgs.getChannelId(), channelEpgs.getDate()), channelCacheKeyNew(channelEpgs.getChannelId(), channelEpgs.getDate()), channelEpgs);
            }
        });
    }

    public void refreshClazzEpg(boolean isQuick, final String clazzId, final String channelId, final String date) {
        // The class id is not checked, since only the quick path uses it.
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(date)) {
            return;
        }
        if (isQuick) {
            BaseApplication.getCacheThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // EduManager does this load; it is not tracked in pendingRequests.
                    EduManager.getInstance().loadChannel(channelId, clazzId, date);
                }
            });
        } else {
            // Shares the channel-plus-date key with fetchEpgWithCache, so one pending request
            // covers both.
            String key = channelId + date;
            if (pendingRequests.contains(key)) {
                return;
            }
            new ChannelEpgRequest(key, channelId, date).requestEpg();
            pendingRequests.add(key);
        }
    }

    /**
     * 班级epg数据拉取后
     *
     * @param key 请求key
     */
    public void onClazzEpgLoaded(String key, String classId, String date, ClazzEpgList epgList) {
        // The key is removed first so later fetches can request again. A loaded list is posted
        // once saved, so handlers reading the cache find it.
        this.pendingRequests.remove(key);
        // A null list marks the key failed and still posts EpgClazzEvent, so listeners hear of the
        // attempt; saveClazzEpg then does nothing.
        if (epgList == null) {
            this.failedRequests.add(key);
            EventBus.getDefault().post(new EpgClazzEvent(classId));
        }
        saveClazzEpg(epgList);
    }

    public void onChannelEpgLoaded(String key, String channelId, String date, ChannelEpgList channelEpgs) {
        this.pendingRequests.remove(key);
        // The event carries the list itself and goes out before the write is queued, so listeners
        // must not rely on the store yet; a null list is posted too but not saved.
        EventBus.getDefault().post(new EpgUpdateEvent(channelId, date, channelEpgs));
        saveChannelEpg(channelEpgs);
    }

    /**
     * 清理需要拉取的数据和失败的
     */
    public void clearPending() {
        // Emptying failedRequests lets failed classes be requested again; emptying pendingRequests
        // lets new requests go out for keys that never got an answer.
        if (this.pendingRequests != null) {
            this.pendingRequests.clear();
        }
        if (this.failedRequests != null) {
            this.failedRequests.clear();
        }
    }
}
