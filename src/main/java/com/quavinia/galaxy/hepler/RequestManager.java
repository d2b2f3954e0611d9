/*
 * Keeps the app's server data fresh on a message-driven timer loop. startRequests clears the
 * stopped flag, starts every request object and fires the one-shot loads; stopRequests sets the
 * flag and cancels both pending messages. Two loops reschedule themselves only while not stopped:
 * MSG_CHANNEL re-runs the channel load, and MSG_MARK_AD re-runs the corner ads together with the
 * shop tips. A channel load runs index request, then pool downloads, then a main-thread handoff,
 * then finishChannelData, which clears the loading flag and schedules the next check. Because of
 * the loading flag, only one such load runs at a time.
 */
package com.quavinia.galaxy.hepler;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.FirstChannelList;
import com.quavinia.base.bean.LiveClazz;
import com.quavinia.base.bean.LiveClazzWrapper;
import com.quavinia.base.bean.LiveMarkADList;
import com.quavinia.base.bean.LiveShopList;
import com.quavinia.base.bean.Patch;
import com.quavinia.base.event.LoadEvent;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.FirstChannelManager;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.LiveMarkAdManager;
import com.quavinia.base.manager.LiveShopAdManager;
import com.quavinia.base.manager.PatchManager;
import com.quavinia.base.manager.PlayReportManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.UkeyManager;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.request.ResultData;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.Md5Util;
import com.quavinia.base.util.NetInfoHolder;
import com.quavinia.base.util.SafeHandler;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.request.update.AppUpdateManager;
import com.quavinia.galaxy.request.BootAdRequest;
import com.quavinia.galaxy.request.CacheRefreshRequest;
import com.quavinia.galaxy.request.ChannelSkipRequest;
import com.quavinia.galaxy.request.DModeRequest;
import com.quavinia.galaxy.request.EpgTipRequest;
import com.quavinia.galaxy.request.ExitDataRequest;
import com.quavinia.galaxy.request.PlayerStrategyRequest;
import com.quavinia.galaxy.request.ServerConfigRequest;
import com.quavinia.galaxy.request.ShieldListRequest;
import com.quavinia.galaxy.request.ShopADListRequest;
import com.quavinia.galaxy.request.StrategyListRequest;
import com.quavinia.galaxy.request.TimeListRequest;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;

/**
 * Starts, stops and refreshes the app's periodic requests, and loads what no request class loads:
 * the key list, the channel data (an index of categories, then one file per category, handed to
 * ChannelManager.updateChannelData with LoadEvents for the loading page), the first-channel list
 * and the patch check. The channel index is checked again every getOtherForeach().
 */
public class RequestManager extends SafeHandler {

    private static final String TAG = "RequestManager";
    /**
     * Pending-message code for the periodic channel index check, sent by scheduleChannelData and
     * handled in onMessage.
     */
    private static final int MSG_CHANNEL = 1;
    /**
     * Pending-message code for the corner-ad loop; one message refreshes both the corner ads and
     * the shop tips.
     */
    private static final int MSG_MARK_AD = 2;

    /**
     * Built once in the constructor and reused across every stop/start cycle; the first six are
     * driven by start/stop, the last five by resume/pause.
     */
    private final ServerConfigRequest serverConfigRequest;
    private final StrategyListRequest strategyListRequest;
    private final PlayerStrategyRequest playerStrategyRequest;
    private final ShieldListRequest shieldListRequest;
    private final ShopADListRequest shopADListRequest;
    private final CacheRefreshRequest cacheRefreshRequest;
    private final BootAdRequest bootAdRequest;
    private final ChannelSkipRequest channelSkipRequest;
    private final DModeRequest dModeRequest;
    private final EpgTipRequest epgTipRequest;
    private final ExitDataRequest exitDataRequest;

    /**
     * Starts true so nothing reschedules before startRequests; both schedule methods return early
     * while it is set.
     */
    private boolean stopped = true;
    /** Set by refreshRequests; MainActivity clears it before it cycles the requests itself. */
    private boolean refreshing = false;
    /** True while a channel load runs on the pool, so loads never overlap. */
    private volatile boolean loading = false;

    public RequestManager(Context context) {
        super(context);
        serverConfigRequest = new ServerConfigRequest(context);
        strategyListRequest = new StrategyListRequest(context);
        playerStrategyRequest = new PlayerStrategyRequest(context);
        shieldListRequest = new ShieldListRequest(context);
        shopADListRequest = new ShopADListRequest(context);
        cacheRefreshRequest = new CacheRefreshRequest(context);
        bootAdRequest = new BootAdRequest(context);
        channelSkipRequest = new ChannelSkipRequest(context);
        dModeRequest = new DModeRequest(context);
        epgTipRequest = new EpgTipRequest(context);
        exitDataRequest = new ExitDataRequest(context);
    }

    /**
     * While refreshing is true, refreshRequests returns at once, so this is the only way to let a
     * later key event restart the requests.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void startRequests() {
        // Cleared first because the replies of the requests below reschedule through
        // scheduleChannelData and scheduleMarkAds, which do nothing while stopped is set.
        stopped = false;
        // Sends the held key list version; a 204 reply means that version is current.
        requestKeyList();
        UkeyManager.getInstance().fetchUkey();
        new TimeListRequest().requestTimeList();
        serverConfigRequest.start();
        strategyListRequest.startRequest();
        // Returns at once if a channel load is already running, so a restart during a load does
        // not start a second one.
        loadChannelData();
        requestFirstChannels();
        requestPatch();
        // The first corner-ad reply schedules MSG_MARK_AD, which starts the repeating corner-ad
        // and shop-tip loop.
        requestMarkAds();
        requestShopTips();
        playerStrategyRequest.start();
        shieldListRequest.start();
        shopADListRequest.start();
        cacheRefreshRequest.start();
        bootAdRequest.resume();
        channelSkipRequest.resume();
        dModeRequest.resume();
        epgTipRequest.resume();
        exitDataRequest.resume();
        RestReminder.getInstance().startRequests();
    }

    public void stopRequests() {
        // Set before anything else, so a reply that arrives after the stop cannot reschedule; a
        // channel load already in flight still finishes and clears loading, but its
        // scheduleChannelData then returns early.
        stopped = true;
        // Drops any pending loop messages; without this, a queued message could fire after a later
        // startRequests and double the loop.
        cancelMessages(MSG_CHANNEL);
        cancelMessages(MSG_MARK_AD);
        serverConfigRequest.stop();
        strategyListRequest.stop();
        playerStrategyRequest.stop();
        shieldListRequest.stop();
        shopADListRequest.stop();
        cacheRefreshRequest.stop();
        bootAdRequest.pause();
        channelSkipRequest.pause();
        dModeRequest.pause();
        epgTipRequest.pause();
        exitDataRequest.pause();
        RestReminder.getInstance().stopRequests();
    }

    /**
     * A new key list has arrived (KeyEvent): every request runs again once with the new keys.
     * Later key events are ignored until setRefreshing(false).
     */
    public void refreshRequests() {
        // While stopped, a key event never restarts requests that the app itself stopped.
        if (refreshing || stopped) {
            return;
        }
        // Set before the stop/start cycle, so another key event that arrives during the restart is
        // ignored.
        refreshing = true;
        stopRequests();
        startRequests();
    }

    /**
     * Loads the channel data again now, e.g. after its cache was cleared.
     */
    public void restartSessionRequest() {
        // Drops the pending check first; if a load is already running, loadChannelData returns and
        // the running load schedules the next check when it finishes.
        cancelMessages(MSG_CHANNEL);
        loadChannelData();
    }

    @Override
    protected void onMessage(Message msg) {
        // The shop tips have no timer of their own; they are refreshed on the corner-ad message.
        if (!stopped && msg.what == MSG_MARK_AD) {
            requestMarkAds();
            requestShopTips();
        }
        // Past this point only MSG_CHANNEL continues; a stopped manager or any other code ends
        // here.
        if (stopped || msg.what != MSG_CHANNEL) {
            return;
        }
        loadChannelData();
    }

    private void scheduleChannelData() {
        if (stopped) {
            return;
        }
        // Cancelling first keeps at most one MSG_CHANNEL pending, whichever path called this.
        cancelMessages(MSG_CHANNEL);
        // The delay is whatever getOtherForeach returns at the moment of scheduling, so a new
        // server config takes effect from the next check.
        sendDelayedMessage(MSG_CHANNEL, ServerConfigManager.getInstance().getOtherForeach());
    }

    private void requestKeyList() {
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getKeyListUrl();
            }
        };
        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        paramsPublic.put("channel", HWInfoHelper.getInstance().getSerial());
        request.setPublicParams(paramsPublic);
        // The retry count comes from the server config that is held when the request is built.
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(KeyCacheManager.KeyList.class, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                // The instanceof test also rejects a null result, so only a parsed key list
                // replaces the held one.
                if (result instanceof KeyCacheManager.KeyList) {
                    KeyCacheManager.getInstance().setKeyList((KeyCacheManager.KeyList) result);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // 204: the held list is current. Other failures matter only while no key is held.
                if (code != 204 && !KeyCacheManager.getInstance().hasKeys()) {
                    EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_KEY_ERROR, String.valueOf(code), msg));
                }
            }
        });
    }

    private void requestFirstChannels() {
        // Sends the held list's version; as the callbacks show, only 205 changes the held list on
        // error.
        BaseRequest request = versionedRequest(ApiUrls.getFirstChannelUrl(), FirstChannelManager.getInstance().getChannelListVersion());
        request.enqueue(FirstChannelList.class, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof FirstChannelList) {
                    FirstChannelManager.getInstance().setChannelList((FirstChannelList) result);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (code == 205) {
                    // 205 drops the held first-channel list; every other error code, 204 included,
                    // leaves it as it is.
                    FirstChannelManager.getInstance().setChannelList(null);
                }
            }
        });
    }

    /**
     * Loads the corner ads (LiveMarkAdManager) and asks again every getContentAdForeachMillis().
     * 204 keeps the held list (and its show counts); 205 drops it.
     */
    private void requestMarkAds() {
        BaseRequest request = versionedRequest(ApiUrls.getMarkAdUrl(), LiveMarkAdManager.getInstance().getVersion());
        request.enqueue(LiveMarkADList.class, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof LiveMarkADList) {
                    LiveMarkAdManager.getInstance().update((LiveMarkADList) result);
                }
                // Scheduled on success and on error alike, so the loop keeps running whatever the
                // reply; only stopped ends it.
                scheduleMarkAds();
            }

            @Override
            public void onError(int code, String msg) {
                if (code == 205) {
                    LiveMarkAdManager.getInstance().update(null);
                }
                scheduleMarkAds();
            }
        });
    }

    /**
     * Loads the shop tips that the channel list shows beside shopping channels (LiveShopAdManager),
     * with the corner ads. 204 keeps the held list; 205 drops it.
     */
    private void requestShopTips() {
        // Not rescheduled here; the next shop-tip request comes from the MSG_MARK_AD that the
        // corner-ad reply schedules.
        BaseRequest request = versionedRequest(ApiUrls.getLiveShopUrl(), LiveShopAdManager.getInstance().getVersion());
        request.enqueue(LiveShopList.class, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof LiveShopList) {
                    LiveShopAdManager.getInstance().update((LiveShopList) result);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (code == 205) {
                    LiveShopAdManager.getInstance().update(null);
                }
            }
        });
    }

    /**
     * A GET on url with the device's key version and channel, and the version of the list held.
     */
    private static BaseRequest versionedRequest(final String url, Object version) {
        // The anonymous GetRequest captures url, which is why the parameter is final.
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return url;
            }
        };
        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        paramsPublic.put("channel", HWInfoHelper.getInstance().getSerial());
        request.setPublicParams(paramsPublic);
        // The held version goes in the private params, apart from the public device fields;
        // requestChannelIndex builds the same pair inline, adding region and city.
        HashMap<String, Object> params = new HashMap<>();
        params.put("version", version);
        request.setPrivateParams(params);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        return request;
    }

    private void scheduleMarkAds() {
        if (stopped) {
            return;
        }
        // Same pattern as scheduleChannelData: at most one MSG_MARK_AD is pending, and its delay
        // is read from the config each time.
        cancelMessages(MSG_MARK_AD);
        sendDelayedMessage(MSG_MARK_AD, ServerConfigManager.getInstance().getContentAdForeachMillis());
    }

    /**
     * Asks for a hot patch with the same device fields as the update check; the reply is
     * decrypted like the upgrade reply (KeyCacheManager.decryptUrl). 204 means no patch.
     */
    private void requestPatch() {
        // Runs once per startRequests and is never rescheduled, so the patch is checked again only
        // on the next start or refresh.
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getPatchUrl();
            }
        };
        request.setPublicParams(AppUpdateManager.versionParams());
        // A fixed retry count of 1 is used here rather than the configured interface retry count.
        request.setMaxRetries(1);
        request.enqueue(Patch.class, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof Patch) {
                    PatchManager.getInstance().downloadPatch((Patch) result);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Failures, 204 included, are only logged; no event is posted and nothing retries.
                Logger.info(TAG, "patch: " + code + " " + msg);
            }
        });
    }

    /**
     * Loads the channel index, then (on the cache pool) every category file whose version
     * changed. Progress and failures go to the loading page as LoadEvents; the complete data goes
     * to ChannelManager on the main thread, which posts the success events.
     */
    private void loadChannelData() {
        // A second trigger while a load runs is dropped, not queued; the running load schedules
        // the next check itself.
        if (loading) {
            return;
        }
        // Set before the request; every path of the load ends in finishChannelData, and the 205
        // retry carries the flag over to its second request.
        loading = true;
        requestChannelIndex(true);
    }

    /**
     * A 205 reply clears the held data and, when retryAfterClear is set, asks once more for the
     * full index.
     */
    private void requestChannelIndex(final boolean retryAfterClear) {
        // Posted on each attempt, so a 205 retry posts EVENT_START a second time.
        EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_START));
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getChannelIndexUrl();
            }
        };
        HashMap<String, Object> paramsPublic = new HashMap<>();
        paramsPublic.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        paramsPublic.put("channel", HWInfoHelper.getInstance().getSerial());
        // Region and city are sent only with the channel index, not with the other versioned
        // requests.
        paramsPublic.put("region", NetInfoHolder.getRegion());
        paramsPublic.put("city", NetInfoHolder.getCity());
        request.setPublicParams(paramsPublic);
        HashMap<String, Object> params = new HashMap<>();
        // The held data's version; as onError shows, 204 means it is unchanged and 205 means it
        // must be dropped.
        params.put("version", ChannelManager.getInstance().getVersion());
        request.setPrivateParams(params);
        request.setMaxRetries(ServerConfigManager.getInstance().getInterfaceRetry());
        request.enqueue(LiveClazzWrapper.class, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                // Recorded as 200 even when the body turns out empty.
                reportChannelData(200);
                // An empty or unparsed index posts an error and ends the load; the held channel
                // data is left untouched.
                if (!(result instanceof LiveClazzWrapper) || !((LiveClazzWrapper) result).hasData()) {
                    EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_ERROR,
                            LoadEvent.CODE_CLAZZ_DATA_EMPTY, "empty index"));
                    finishChannelData();
                    return;
                }
                // loading stays true until the pool task posts its result back to the main thread.
                loadCategories((LiveClazzWrapper) result);
            }

            @Override
            public void onError(int code, String msg) {
                reportChannelData(code);
                if (code == 204) {
                    // Unchanged: the cached data stays in use (ChannelManager loads it from the
                    // cache).
                    ChannelManager.getInstance().loadCacheAsync();
                    // For 204 the success event is posted here, while after a full load the
                    // success events come from ChannelManager.
                    EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_SUCC));
                } else if (code == 205) {
                    ChannelManager.getInstance().clearCache();
                    // Example: the first call has retryAfterClear true, so a 205 clears the cache
                    // and asks once more with false; if that also answers 205, the cache is
                    // cleared again and the load ends without any event.
                    if (retryAfterClear) {
                        requestChannelIndex(false);
                        // Returning here skips finishChannelData, so loading stays true across the
                        // second request.
                        return;
                    }
                } else {
                    // The HTTP code is appended to the error code, e.g. a 500 reply gives
                    // CODE_CLAZZ_REQUEST_ERROR + "_500".
                    EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_ERROR,
                            LoadEvent.CODE_CLAZZ_REQUEST_ERROR + "_" + code, msg));
                }
                // Reached by 204, by a second 205 and by every other error, so each of these ends
                // the load and schedules the next check.
                finishChannelData();
            }
        });
    }

    private void reportChannelData(int code) {
        // Every index reply, success or error, records its code and the time for play reports.
        Logger.info(TAG, "channel index: " + code);
        PlayReportManager.getInstance().setLastLiveDataCode(code);
        PlayReportManager.getInstance().setLastLiveDataTime(TimeUtil.currentTime());
    }

    /**
     * Ends a channel load (on the main thread) and schedules the next check.
     */
    private void finishChannelData() {
        loading = false;
        // The next check is scheduled after success and failure alike, unless the manager is
        // stopped.
        scheduleChannelData();
    }

    private void loadCategories(final LiveClazzWrapper wrapper) {
        // The category downloads block (fetchClazz uses execute), so they run on the cache pool,
        // and the result is posted back through the main handler.
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final boolean complete = fetchCategories(wrapper);
                BaseApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the filled wrapper is dropped, so ChannelManager keeps its
                        // earlier data; fetchCategories has already posted the error.
                        if (complete) {
                            ChannelManager.getInstance().updateChannelData(wrapper);
                        }
                        finishChannelData();
                    }
                });
            }
        });
    }

    /**
     * Fills every category of the index with its channels. False (with the failure posted) when
     * a category file can't be had; the data is then not used.
     */
    private boolean fetchCategories(LiveClazzWrapper wrapper) {
        List<LiveClazz> clazzList = wrapper.getClazzList();
        int all = clazzList.size();
        try {
            for (int i = 0; i < all; i++) {
                // Progress is posted before each category; e.g. with 5 categories the events are
                // 0/5 to 4/5, then 5/5 after the loop.
                EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_LOADING, i, all));
                LiveClazz clazz = clazzList.get(i);
                // Null entries and categories whose held data can be reused are not downloaded.
                if (clazz == null || reuseCachedClazz(clazz)) {
                    continue;
                }
                LiveClazz data = fetchClazz(wrapper.getHost(), clazz);
                if (data == null) {
                    EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_ERROR,
                            LoadEvent.CODE_CLAZZ_DOWNLOAD_ERROR, clazz.getName()));
                    // The first failing category ends the loop, so the categories after it are
                    // never fetched.
                    return false;
                }
                // Only the channel list and the second-level list come from the file; the other
                // fields of the index entry stay as the index gave them.
                clazz.setList(data.getList());
                clazz.setSecClazzList(data.getSecClazzList());
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_ERROR,
                    LoadEvent.CODE_CLAZZ_DOWNLOAD_ERROR, e.toString()));
            return false;
        }
        // The final all/all progress is posted only when every category is filled.
        EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_LOADING, all, all));
        return true;
    }

    /**
     * A category whose version matches the one already held keeps its held channels.
     */
    private boolean reuseCachedClazz(LiveClazz clazz) {
        // The held category is found by id, so a category whose id changed is always downloaded.
        LiveClazz held = ChannelManager.getInstance().findClazzById(clazz.getId());
        // Reused only when the versions match and the held entry has channels or sub-categories; a
        // held entry with the right version but no data is downloaded again.
        if (held == null || held.getVersion() != clazz.getVersion()
                || (!held.hasChannelData() && !held.hasSecData())) {
            return false;
        }
        // Copies the held lists into the new index entry, so updateChannelData receives a complete
        // entry for every category.
        clazz.setList(held.getList());
        clazz.setSecClazzList(held.getSecClazzList());
        return true;
    }

    /**
     * Downloads one category file (relative URLs are resolved against the index's host), checks
     * its MD5 when the index gives one, and parses it. Null on any failure.
     */
    private LiveClazz fetchClazz(String host, LiveClazz clazz) {
        String url = clazz.getUrl();
        // A category with no URL counts as a failure, which ends the whole load.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!url.startsWith("http") && !TextUtils.isEmpty(host)) {
            url = host.endsWith("/") || url.startsWith("/") ? host + url : host + "/" + url;
        }
        final String fileUrl = url;
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return fileUrl;
            }
        };
        // A plain file: no query parameters and no decryption.
        request.setIncludePublicParams(false);
        // One attempt only; a failed download fails the whole load instead of retrying here.
        request.setRetryOnFailure(false);
        request.setMaxRetries(1);
        // execute runs the request synchronously and returns its result, which is why this method
        // must stay off the main thread.
        ResultData result = request.execute(String.class);
        if (result.getCode() != 200 || result.getData() == null) {
            Logger.info(TAG, "category " + clazz.getName() + ": " + result.getCode());
            return null;
        }
        String body = result.getData().toString();
        // The check runs only when the index gives an MD5; the comparison ignores case, so an
        // upper-case digest in the index still matches.
        if (!TextUtils.isEmpty(clazz.getMd5()) && !clazz.getMd5().equalsIgnoreCase(Md5Util.md5(body))) {
            Logger.info(TAG, "category " + clazz.getName() + ": md5 mismatch");
            return null;
        }
        try {
            // Gson returns null for an empty body and throws on bad JSON; both reach the caller as
            // a null result, which it treats as a failed download.
            return new Gson().fromJson(body, LiveClazz.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
