/*
 * Loads one channel's programme guide for one date in two steps. requestEpg asks the EPG endpoint,
 * whose ChannelEpgList answer carries a URL, and fetchEpgFromUrl then downloads the actual list
 * from that URL. cacheEpg hands the outcome to EpgCache under cacheKey, channel id and date.
 * Failures deliver null, while "no guide" outcomes deliver a ChannelEpgList with a null list, so
 * EpgCache receives the two differently.
 */
package com.quavinia.galaxy.request;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ChannelEpgList;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.hepler.EpgCache;

import java.util.HashMap;

public class ChannelEpgRequest implements RequestCallback {
    private String cacheKey;
    private String channelId;
    private String date;

    public ChannelEpgRequest(String cacheKey, String channelId, String date) {
        this.cacheKey = cacheKey;
        this.channelId = channelId;
        this.date = date;
    }

    @Override
    public void onSuccess(Object result) {
        if (result instanceof ChannelEpgList) {
            ChannelEpgList epgList = (ChannelEpgList) result;
            fetchEpgFromUrl(epgList.getUrl());
        } else {
            cacheEpg(null);
        }
    }


    public void requestEpg() {
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getEpgChannelUrl();
            }
        };

        // No retries: a failed lookup reaches EpgCache as null on the first error.
        request.setMaxRetries(0);

        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        request.setPublicParams(paramsPublic);

        HashMap<String, Object> params = new HashMap<>();
        params.put("channel_id", channelId);
        params.put("time", date);

        request.setPrivateParams(params);
        request.enqueue(ChannelEpgList.class, this);
    }

    @Override
    public void onError(int code, String desc) {
        // 204 and 404 are treated as "no guide for this channel and date" and cached as an empty
        // list; every other code is a failure and delivers null.
        if (code == 204 || code == 404) {
            ChannelEpgList epgList = new ChannelEpgList();
            epgList.setChannelId(channelId);
            epgList.setDate(date);
            epgList.setList(null);
            cacheEpg(epgList);
        } else {
            cacheEpg(null);
        }
    }

    private void cacheEpg(final ChannelEpgList epgList) {
        // Null or empty lists need no preprocessing and are delivered directly on the calling
        // thread; only non-empty lists go through the background pass.
        if (epgList == null || epgList.getList() == null || epgList.getList().isEmpty()) {
            EpgCache.getInstance().onChannelEpgLoaded(cacheKey, channelId, date, epgList);
            return;
        }

        // Start times are parsed on the cache thread pool. The finished list is then posted
        // through the application handler, so EpgCache is called from that handler's thread rather
        // than from the pool.
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                for (LiveEpg epg : epgList.getList()) {
                    if (epg == null) {
                        continue;
                    }

                    // Each entry's start-time string is converted once by TimeUtil.parseDuration
                    // and stored as its startTimeIndex; null entries are skipped.
                    epg.setStartTimeIndex(TimeUtil.parseDuration(epg.getStartTimeWithSeconds()));
                }

                BaseApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        EpgCache.getInstance().onChannelEpgLoaded(cacheKey, channelId, date, epgList);
                    }
                });
            }
        });
    }

    private void fetchEpgFromUrl(final String url) {
        // A URL not starting with "http" is not fetched. It is treated like a 204, and an empty
        // ChannelEpgList for this channel and date is cached instead.
        if (!url.startsWith("http")) {
            ChannelEpgList epgList = new ChannelEpgList();
            epgList.setChannelId(channelId);
            epgList.setDate(date);
            epgList.setList(null);
            cacheEpg(epgList);
            return;
        }

        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return url;
            }
        };

        // The URL is requested as given, without the public parameters that the first request
        // carried.
        request.setIncludePublicParams(false);
        request.setMaxRetries(0);
        request.enqueue(ChannelEpgList.class, new RequestCallback() {
            @Override
            public void onError(int code, String desc) {
                cacheEpg(null);
            }

            @Override
            public void onSuccess(Object result) {
                if (result instanceof ChannelEpgList) {
                    cacheEpg((ChannelEpgList) result);
                } else {
                    cacheEpg(null);
                }
            }
        });
    }
}
