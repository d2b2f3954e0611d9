/*
 * Loads the programme guides of a whole class for one date, following the same two-step flow as
 * the channel request. requestEpg asks the class EPG endpoint for a ClazzEpgList carrying a URL,
 * and fetchEpgFromUrl downloads the actual list from it. cacheEpg then passes the outcome to
 * EpgCache.onClazzEpgLoaded under cacheKey, class id and date. Errors deliver null. A 204 or 404
 * answer, or a URL not starting with "http", delivers a ClazzEpgList with a null list.
 */
package com.quavinia.galaxy.request;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ChannelEpgList;
import com.quavinia.base.bean.ClazzEpgList;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.hepler.EpgCache;

import java.util.HashMap;

public class ClazzEpgRequest implements RequestCallback {
    private String cacheKey;
    private String classId;
    private String date;

    public ClazzEpgRequest(String cacheKey, String classId, String date) {
        this.cacheKey = cacheKey;
        this.classId = classId;
        this.date = date;
    }

    @Override
    public void onSuccess(Object result) {
        if (result instanceof ClazzEpgList) {
            ClazzEpgList epgList = (ClazzEpgList) result;
            fetchEpgFromUrl(epgList.getUrl());
        } else {
            cacheEpg(null);
        }
    }

    public void requestEpg() {
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getEpgClassUrl();
            }
        };

        // Zero retries, so any failure reaches EpgCache as null on the first error.
        request.setMaxRetries(0);

        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        request.setPublicParams(paramsPublic);

        HashMap<String, Object> params = new HashMap<>();
        params.put("class_id", classId);
        params.put("time", date);

        request.setPrivateParams(params);
        request.enqueue(ClazzEpgList.class, this);
    }

    @Override
    public void onError(int code, String desc) {
        // Only 204 and 404 count as "no guide" and produce an empty ClazzEpgList; every other code
        // delivers null.
        if (code == 204 || code == 404) {
            ClazzEpgList epgList = new ClazzEpgList();
            epgList.setClazzId(classId);
            epgList.setDate(date);
            epgList.setList(null);
            cacheEpg(epgList);
        } else {
            cacheEpg(null);
        }
    }

    private void cacheEpg(final ClazzEpgList epgList) {
        // Missing or empty class lists skip the worker thread and are delivered directly on the
        // calling thread.
        if (epgList == null || epgList.getList() == null || epgList.getList().isEmpty()) {
            EpgCache.getInstance().onClazzEpgLoaded(cacheKey, classId, date, epgList);
            return;
        }

        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Each element is a ChannelEpgList. Null elements and those with no entries are
                // skipped, and every entry of the rest gets its start-time string parsed into
                // startTimeIndex.
                for (ChannelEpgList channelEpgList : epgList.getList()) {
                    if (channelEpgList == null) {
                        continue;
                    }

                    if (channelEpgList.getList() != null && !channelEpgList.getList().isEmpty()) {
                        for (LiveEpg epg : channelEpgList.getList()) {
                            epg.setStartTimeIndex(TimeUtil.parseDuration(epg.getStartTimeWithSeconds()));
                        }
                    }
                }

                // The result is posted through the application handler, so
                // EpgCache.onClazzEpgLoaded runs on that handler's thread and not on the pool
                // thread.
                BaseApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        EpgCache.getInstance().onClazzEpgLoaded(cacheKey, classId, date, epgList);
                    }
                });
            }
        });
    }

    private void fetchEpgFromUrl(final String url) {
        // Such a URL is not fetched. An empty ClazzEpgList for this class and date is cached
        // instead, the same outcome as a 204.
        if (!url.startsWith("http")) {
            ClazzEpgList epgList = new ClazzEpgList();
            epgList.setClazzId(classId);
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

        request.setMaxRetries(0);
        // The URL is requested as given, without the public parameters that the first call
        // carried.
        request.setIncludePublicParams(false);
        request.enqueue(ClazzEpgList.class, new RequestCallback() {
            @Override
            public void onError(int code, String desc) {
                cacheEpg(null);
            }

            @Override
            public void onSuccess(Object result) {
                if (result instanceof ClazzEpgList) {
                    cacheEpg((ClazzEpgList) result);
                } else {
                    cacheEpg(null);
                }
            }
        });
    }
}
