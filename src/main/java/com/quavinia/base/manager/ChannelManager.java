/*
 * Builds and serves the live channel category tree. A LiveClazzWrapper arrives either from the
 * DataStore cache (loadCacheAsync, started by the constructor) or from updateChannelData.
 * buildCategories turns it, after ShieldManager filtering, into the categories list, with a
 * favorites entry first and synthetic local and rotation groups last, then passes it through
 * ZalneRaChannelManager.mergeChannels. Each assignment to categories from buildCategories or
 * clearCache happens under lock, and lookups walk that list or the raw wrapper. The saved version
 * lives in the clazz_version preference and in clazzVersion, which change only once an async save
 * has written the data.
 */
package com.quavinia.base.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.bean.LiveClazz;
import com.quavinia.base.bean.LiveClazzWrapper;
import com.quavinia.base.event.DataLoadEvent;
import com.quavinia.base.event.LoadEvent;
import com.quavinia.base.event.UpdateChannelEvent;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.NetInfoHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChannelManager {
    private static ChannelManager instance;
    /**
     * "0" means no saved channel data; hasCachedData and getVersion rely on this sentinel.
     */
    private String clazzVersion = "0";
    private volatile LiveClazzWrapper channelWrapper;
    private volatile List<LiveClazz> categories;
    private Object lock = new Object();
    private volatile List<LiveChannelSource> channelSources;
    private boolean initialized;
    private boolean dataReady = false;

    private ChannelManager() {
        // Must be read before loadCacheAsync, because that method returns early through
        // hasCachedData while clazzVersion is "0".
        clazzVersion = (String) DataStore.getPref("clazz_version", "0");
        loadCacheAsync();
    }

    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    public List<LiveChannel> getAllChannels() {
        List<LiveChannel> result = new ArrayList<>();
        if (categories == null || categories.isEmpty()) {
            return result;
        }
        try {
            // The favorites category (id 50001) is skipped, so its channels are not collected a
            // second time. A category with sub-categories contributes only its sub-categories'
            // channels, one level deep.
            for (LiveClazz liveClazz : categories) {
                if(liveClazz.getId().equals("50001")) {
                    continue;
                } else {
                    if (liveClazz.hasSecData()) {
                        List<LiveClazz> sec = liveClazz.getSecClazzList();
                        for (LiveClazz clazz : sec) {
                            if (clazz != null && clazz.hasChannelData()) {
                                result.addAll(clazz.getList());
                            }
                        }
                    } else {
                        if (liveClazz.hasChannelData()) {
                            result.addAll(liveClazz.getList());
                        }
                    }
                }
            }
        }catch (Exception e) {
            // On any exception, the channels gathered so far are still returned.
            e.printStackTrace();
        }
        return result;
    }

    public List<LiveClazz> getCategories() {
        // Rebuilds lazily when missing or empty. With no wrapper the rebuild is empty again, so
        // each call repeats it until data arrives.
        if (categories == null || categories.isEmpty()) {
            synchronized (lock) {
                categories = buildCategories();
            }
        }
        return categories;
    }

    @Nullable
    public List<LiveChannelSource> getChannelSources() {
        return channelSources;
    }

    /**
     * Returns an empty list, without even the favorites entry, while no wrapper is loaded. It
     * rereads favorites, the shield list and the region on every call, so each rebuild reflects
     * their current state.
     */
    private List<LiveClazz> buildCategories() {
        List<LiveClazz> channelClazz = new ArrayList<>();

        if (channelWrapper == null) {
            return channelClazz;
        }

        //补充收藏
        LiveClazz favoriteClazz = new LiveClazz();
        favoriteClazz.setType(0);
        favoriteClazz.setId("50001");
        favoriteClazz.setName("收藏");
        favoriteClazz.setList(FavoriteManager.getInstance().getFavoriteChannels());

        //轮播台
        List<LiveClazz> rotations = new ArrayList<>();
        LiveClazz rotationClazz = new LiveClazz();
        rotationClazz.setType(0);
        rotationClazz.setId("50002");
        rotationClazz.setName("轮播台");
        rotationClazz.setSecClazzList(rotations);

        //地方台
        List<LiveClazz> locals = new ArrayList<>();
        LiveClazz localClazz = new LiveClazz();
        localClazz.setType(0);
        localClazz.setId("50003");
        localClazz.setName("地方台");
        localClazz.setSecClazzList(locals);


        channelClazz.add(favoriteClazz);

        String province = NetInfoHolder.getRegion();
        List<LiveClazz> liveClazzs = channelWrapper.getClazzList();
        liveClazzs = ShieldManager.getInstance().filterChannels(liveClazzs);
        int length = liveClazzs.size();
        // Insert position for categories of the current region. It stays 1, just after favorites,
        // unless a category named "卫视" is seen.
        int start = 1;
        for (int i = 0; i < length; ++i) {
            LiveClazz clazz = liveClazzs.get(i);
            if ("卫视".equals(clazz.getName())) {
                // Computed before that category is added, so start points one past the index a
                // type-1 "卫视" lands on. Example: with [favorites, A], it is added at index 2 and
                // start becomes 3, so the region's category goes right after it.
                start = channelClazz.size() + 1;
            }
            if (clazz.getType() == 1) {
                channelClazz.add(clazz);
            } else if (clazz.getType() == 3) {
                // A match means the region string contains the category name. Every match is
                // inserted at the same start index, so later matches end up before earlier ones.
                // Types other than 1, 2 and 3 are dropped.
                if (!province.contains(clazz.getName())) {
                    locals.add(clazz);
                } else {
                    //添加当前地区台
                    channelClazz.add(start, clazz);
                }
            } else if (clazz.getType() == 2) {
                rotations.add(clazz);
            }
        }

        // The synthetic local and rotation groups are appended last, even when they are empty.
        channelClazz.add(localClazz);
        channelClazz.add(rotationClazz);

        channelClazz = ZalneRaChannelManager.getInstance().mergeChannels(channelClazz);

        return channelClazz;
    }

    /**
     * Builds a new list on every call instead of reusing categories, so changes to it do not touch
     * the cached field. The search entry (id 50000) placed at index 0 gets its channels from
     * getChannelsFlat, which walks the cached categories, favorites included.
     */
    public List<LiveClazz> getSearchCategories() {
        LiveClazz searchLiveClazz = new LiveClazz();
        searchLiveClazz.setType(0);
        searchLiveClazz.setId("50000");
        searchLiveClazz.setName("搜索");
        //补充收藏
        List<LiveChannel> liveChannels = FavoriteManager.getInstance().getFavoriteChannels();
        searchLiveClazz.setList(liveChannels);
        searchLiveClazz.setList(getChannelsFlat());

        List<LiveClazz> categories = buildCategories();
        categories.add(0, searchLiveClazz);

        return categories;
    }

    /**
     * Example: categories A with version 3 and B with version 5 give "[A:3,B:5]". Returns "" when
     * the wrapper has no data; null entries are skipped.
     */
    public String getClazzVersionSummary() {
        if (channelWrapper == null || !channelWrapper.hasData()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        List<LiveClazz> list = channelWrapper.getClazzList();
        builder.append("[");
        int length = list.size();
        for (int i = 0; i < length; ++i) {
            LiveClazz clazz = list.get(i);
            if (clazz != null) {
                builder.append(clazz.getName()).append(":").append(clazz.getVersion());
                if (i != length - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append("]");

        return builder.toString();
    }

    /**
     * Outcomes: wrapper loaded and cache present gives the wrapper's version. No cache and no save
     * in flight drops the in-memory wrapper and gives "0". Wrapper null with cache present gives
     * the stored clazzVersion. While a save is running, the wrapper is kept but "0" is returned
     * until that save sets clazzVersion.
     */
    public String getVersion() {
        if (channelWrapper != null && hasCachedData()) {
            return channelWrapper.getVersion();
        }

        if (channelWrapper != null && !savingData) {
            channelWrapper = null;
        }
        if (hasCachedData()) {
            return clazzVersion;
        }
        return "0";
    }

    /**
     * True from saveWrapperAsync's submission until its background write ends. This keeps
     * getVersion from discarding a wrapper whose save has not yet reached the store.
     */
    private volatile boolean savingData = false;

    public boolean hasCachedData() {
        // Both the version preference and the stored blob must be present. clearCache sets the
        // preference to "0", which makes this false without deleting the blob.
        return !"0".equals(clazzVersion) && DataStore.contains("livechanneldata", "livechanneldata_new");
    }

    /**
     * Stricter than isDataReady: the wrapper must hold data and the built categories must be
     * non-empty.
     */
    public boolean isChannelDataReady() {
        return channelWrapper != null && channelWrapper.hasData() && categories != null && !categories.isEmpty();
    }

    public boolean hasWrapperData() {
        return channelWrapper != null && channelWrapper.hasData();
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Skipped when nothing is cached or data is already ready. An exception in the task leaves
     * dataReady false, so a later call tries the load again.
     */
    public void loadCacheAsync() {
        if (!hasCachedData()) {
            return;
        }
        if (dataReady) {
            return; // already loaded
        }
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    channelWrapper = DataStore.get("livechanneldata", "livechanneldata_new");
                    synchronized (lock) {
                        categories = buildCategories();
                    }
                    dataReady = true;
                    // Posted after categories is assigned, so listeners that call getCategories
                    // see the loaded data.
                    EventBus.getDefault().post(new DataLoadEvent());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    public void refreshCategories() {
        synchronized (lock) {
            categories = buildCategories();
        }
    }

    /**
     * Updates only the favorites entry's list in place; other categories and their order are left
     * as they were.
     */
    public void refreshSearchList() {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        for (LiveClazz liveClazz : categories) {
            if (liveClazz == null || TextUtils.isEmpty(liveClazz.getId())) {
                continue;
            }
            if (liveClazz.getId().equals("50001")) {
                List<LiveChannel> liveChannels = FavoriteManager.getInstance().getFavoriteChannels();
                liveClazz.setList(liveChannels);
            }
        }
    }

    /**
     * Searches only the top level of the raw wrapper. Synthetic ids 50001 to 50003, sub-categories
     * and shield filtering do not apply here.
     */
    public @Nullable
    LiveClazz findClazzById(String id) {
        if (channelWrapper == null || TextUtils.isEmpty(id) || !channelWrapper.hasData()) {
            return null;
        }
        List<LiveClazz> clazzes = channelWrapper.getClazzList();
        for (LiveClazz clazz : clazzes) {
            if (clazz == null) {
                continue;
            }
            if (id.equals(clazz.getId())) {
                return clazz;
            }
        }
        return null;
    }

    public void updateChannelData(LiveClazzWrapper wrapper) {
        if (wrapper == null) {
            return;
        }

        // An equal version means the new wrapper is ignored: no rebuild, no events and no save.
        if (this.channelWrapper != null) {
            if (this.channelWrapper.getVersion().equals(wrapper.getVersion())) {
                return;
            }
        }

        this.dataReady = true;
        this.channelWrapper = wrapper;
        synchronized (lock) {
            this.categories = buildCategories();
        }
        // The three events are posted on the caller's thread after categories is rebuilt, before
        // the async save has finished.
        EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_SUCC));
        EventBus.getDefault().post(new UpdateChannelEvent());
        EventBus.getDefault().post(new DataLoadEvent());
        saveWrapperAsync(channelWrapper, channelWrapper.getVersion());
    }

    public void setChannelSources(List<LiveChannelSource> channelSources) {
        this.channelSources = channelSources;
    }

    public List<LiveChannel> getChannelsFlat() {
        List<LiveChannel> result = new ArrayList<>();
        if (categories == null) {
            return result;
        }
        for (LiveClazz liveClazz : categories) {
            if (liveClazz.hasSecData()) {
                List<LiveClazz> sec = liveClazz.getSecClazzList();
                for (LiveClazz clazz : sec) {
                    if (clazz != null && clazz.hasChannelData()) {
                        result.addAll(clazz.getList());
                    }
                }
            } else {
                if (liveClazz.hasChannelData()) {
                    result.addAll(liveClazz.getList());
                }
            }
        }
        return result;
    }

    /**
     * index is 1-based, and an index past the end falls back to the first channel. Example: with 5
     * channels, index 3 returns get(2) and index 7 returns get(0). An index below 1, or a category
     * without channels, gives null. A top-level name match stops
     * the search. A sub-category match only ends the inner loop, so a later category with the same
     * name replaces it.
     */
    public LiveChannel findChannelByClazzAndIndex(String clazzName, int index) {
        if (categories == null || categories.isEmpty() || TextUtils.isEmpty(clazzName) || index < 1) {
            return null;
        }
        LiveClazz target = null;
        for (LiveClazz liveClazz : categories) {
            if (liveClazz == null || TextUtils.isEmpty(liveClazz.getName())) {
                continue;
            }
            if (clazzName.equals(liveClazz.getName())) {
                target = liveClazz;
                break;
            }
            if (liveClazz.hasSecData()) {
                List<LiveClazz> secs = liveClazz.getSecClazzList();
                for (LiveClazz clazz : secs) {
                    if (clazz != null && !TextUtils.isEmpty(clazz.getName())) {
                        if (clazzName.equals(clazz.getName())) {
                            target = clazz;
                            break;
                        }
                    }
                }
            }
        }
        if (target == null || !target.hasChannelData()) {
            return null;
        }
        List<LiveChannel> channels = target.getList();
        if (index - 1 >= channels.size()) {
            return channels.get(0);
        }
        return channels.get(index - 1);
    }

    public void setSelectedNumber(int number) {

    }

    /**
     * Writes the blob first, then the preference, then clazzVersion, so hasCachedData turns true
     * only once both stored parts exist.
     */
    private void saveWrapperAsync(final LiveClazzWrapper wrapper, final String version) {
        savingData = true;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("livechanneldata", "livechanneldata_new", wrapper);
                DataStore.putPref("clazz_version", version);
                clazzVersion = version;
                savingData = false;
            }
        });
    }

    /**
     * categories.clear() empties the old list in place, so any caller still holding it sees it
     * empty as well. The stored blob stays, but the "0" preference hides it from hasCachedData.
     */
    public void clearCache() {
        try {
            synchronized (lock) {
                if (categories != null) {
                    categories.clear();
                }
                categories = null;
            }
            channelWrapper = null;
            clazzVersion = "0";
            channelSources = null;
            DataStore.putPref("clazz_version", "0");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Favorites come first in categories, so a channel that is also a favorite is matched in the
     * favorites list first.
     */
    public @Nullable LiveChannel findChannelById(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        List<LiveChannel> list = getChannelsFlat();
        for (LiveChannel channel : list) {
            if (channel == null) {
                continue;
            }
            if (id.equals(channel.getId())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The first channel with that number wins, in category order, with favorites searched first.
     */
    public @Nullable
    LiveChannel findChannelByNumber(int number) {
        List<LiveChannel> channels = getChannelsFlat();
        for (LiveChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            if (number == channel.getNumber()) {
                return channel;
            }
        }
        return null;
    }
}
