/*
 * Keeps the favorite channel list in memory as one FavData object and persists it under the
 * "fav_list2" keys, both as a file and as a DataStore entry. The constructor starts a background
 * load that picks the higher-version copy of the two, or migrates the older "fav_list" list, or
 * starts empty. getFavoriteChannels loads on the caller's thread if that load has not yet set the
 * field. addFavorite and removeFavorite edit the list, stamp the version with the current time and
 * queue a save of both copies. refreshFavorites drops favorites whose ids no longer appear among
 * ChannelManager's channels.
 */
package com.quavinia.base.manager;

import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.FavData;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class FavoriteManager {
    /**
     * Volatile so that a value assigned on a cache-pool thread by the load or refresh is visible
     * to callers on other threads.
     */
    private volatile FavData favData;
    /**
     * Guards only the mutation blocks in addFavorite and removeFavorite; the load and refresh
     * paths assign favData without taking it.
     */
    private Object lock = new Object();
    private static FavoriteManager instance;

    private FavoriteManager() {
        loadFavoritesAsync();
    }
    /**
     * Lazy double-checked singleton; the first call starts the asynchronous load, so a caller
     * reading favorites straight after may still find favData null.
     */
    public static FavoriteManager getInstance() {
        if (instance == null) {
            synchronized (FavoriteManager.class) {
                if (instance == null) {
                    instance = new FavoriteManager();
                }
            }
        }
        return instance;
    }
    /**
     * Load precedence: the file copy is the default and the DataStore entry replaces it only when
     * its version is strictly higher. For example, file version 5 and entry version 8 give the
     * entry, while equal versions keep the file copy.
     */
    private void loadFavoritesAsync() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                //兼容旧版本
                FavData oldFavData = (FavData) DataStore.loadFile(BaseApplication.getContext(),"fav_list2");
                FavData newFavData = DataStore.get("fav_list2", "fav_list2_new");
                if(oldFavData!=null && newFavData!=null){
                    if(oldFavData.getVersion()<newFavData.getVersion()){
                        oldFavData = newFavData;
                    }
                }else if(oldFavData==null){
                    // Only the DataStore entry exists, so it is adopted and saved back, which also
                    // writes the missing file copy.
                    if(newFavData!=null){
                        oldFavData = newFavData;
                        favData = newFavData;
                        saveFavoritesAsync();
                    }else{
                        // Neither new-format copy exists, so the older list is migrated. Each
                        // channel is tagged with category id "50001" and its name, and the version
                        // is 0 so that any later edit's timestamp outranks it.
                        List<LiveChannel> oldList = DataStore.get("fav_list", "fav_list");
                        if(oldList!=null){
                            for(LiveChannel liveChannel : oldList){
                                liveChannel.setParentClazzId("50001");
                                liveChannel.setParentClazzName("收藏");
                            }
                            oldFavData = new FavData();
                            oldFavData.setList(oldList);
                            oldFavData.setVersion(0);
                        }else{
                            oldFavData = new FavData();
                            oldFavData.setVersion(0);
                            oldFavData.setList(new ArrayList<LiveChannel>());
                        }
                    }
                }
                favData =oldFavData;
                if(favData!=null){
                    ErrorLogManager.getInstance().logAutoStart("收藏数据读取成功, 收藏数量:"+favData.getDataSize());
                }else{
                    ErrorLogManager.getInstance().logAutoStart("没有收藏数据");
                }
            }
        });
    }
    /**
     * Synchronous copy of the asynchronous load body, running on the caller's thread with the same
     * disk reads and precedence rules. getFavoriteChannels uses it when favData is still null.
     */
    private void loadFavorites() {
        FavData oldFavData = (FavData) DataStore.loadFile(BaseApplication.getContext(),"fav_list2");
        FavData newFavData = DataStore.get("fav_list2", "fav_list2_new");
        if(oldFavData!=null && newFavData!=null){
            if(oldFavData.getVersion()<newFavData.getVersion()){
                oldFavData = newFavData;
            }
        }else if(oldFavData==null){
            if(newFavData!=null){
                oldFavData = newFavData;
                favData = newFavData;
                saveFavoritesAsync();
            }else{
                List<LiveChannel> oldList = DataStore.get("fav_list", "fav_list");
                if(oldList!=null){
                    for(LiveChannel liveChannel : oldList){
                        liveChannel.setParentClazzId("50001");
                        liveChannel.setParentClazzName("收藏");
                    }
                    oldFavData = new FavData();
                    oldFavData.setList(oldList);
                    oldFavData.setVersion(0);
                }else{
                    oldFavData = new FavData();
                    oldFavData.setVersion(0);
                    oldFavData.setList(new ArrayList<LiveChannel>());
                }
            }
        }
        favData =oldFavData;
        if(favData!=null){
            ErrorLogManager.getInstance().logAutoStart("收藏数据读取成功, 收藏数量:"+favData.getDataSize());
        }else{
            ErrorLogManager.getInstance().logAutoStart("没有收藏数据");
        }
    }


    /**
     * The task reads favData when it runs, not when it is queued, so several queued saves all
     * write the latest state. It writes the DataStore entry first and then the file copy.
     */
    private void saveFavoritesAsync() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("fav_list2","fav_list2_new",favData);
                DataStore.saveFile(BaseApplication.getContext(),"fav_list2",favData);
            }
        });
    }
    /**
     * The first pass collects one copy per live channel whose id matches some favorite. The second
     * pass uses those ids as a filter and keeps the original favorite entries, in favorite order.
     * For example, favorites A, B, C and live channels B, C, D leave favorites B and C.
     */
    public void refreshFavorites(){
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<LiveChannel> newList = new ArrayList<>();
                List<LiveChannel> liveChannelList = ChannelManager.getInstance().getAllChannels();
                // Returns without change when either list is empty, so a failed or empty channel
                // load never clears the favorites.
                if(liveChannelList==null || liveChannelList.isEmpty() || favData==null || !favData.hasData()){
                    return;
                }
                List<LiveChannel> list = favData.getList();
                ErrorLogManager.getInstance().logAutoStart("更新直播数据前, 收藏数量:"+favData.getDataSize());
                for(LiveChannel liveChannel: liveChannelList){
                    if(liveChannel==null || TextUtils.isEmpty(liveChannel.getId())){
                        continue;
                    }
                    for(LiveChannel favoriteLiveChannel: list){
                        if(favoriteLiveChannel==null || TextUtils.isEmpty(favoriteLiveChannel.getId())){
                            continue;
                        }
                        if(favoriteLiveChannel.getId().equals(liveChannel.getId())){
                            LiveChannel newChannel = new LiveChannel();
                            newChannel.copy(liveChannel);
                            newChannel.setParentClazzId(favoriteLiveChannel.getParentClazzId());
                            newChannel.setParentClazzName(favoriteLiveChannel.getParentClazzName());

                            newChannel.setSrcParentClazzId(liveChannel.getParentClazzId());
                            newChannel.setSrcParentClazzName(liveChannel.getParentClazzName());
                            newList.add(newChannel);
                            break;
                        }
                    }
                }
                // If no favorite matched any live channel, the list is left as it was instead of
                // being replaced by an empty one.
                if(!newList.isEmpty()){
                    List<LiveChannel> favoriteNewList = new ArrayList<>();
                    for(LiveChannel favoriteLiveChannel: list){
                        if(favoriteLiveChannel==null || TextUtils.isEmpty(favoriteLiveChannel.getId())){
                            continue;
                        }
                        for(LiveChannel newChannel: newList){
                            if(newChannel==null || TextUtils.isEmpty(newChannel.getId())){
                                continue;
                            }
                            if(newChannel.getId().equals(favoriteLiveChannel.getId())){
                            //只保留能匹配上直播台的收藏
                                favoriteNewList.add(favoriteLiveChannel);
                            }
                        }
                    }
                    //存在非空的时候需要更新新的
                    favData.setList(favoriteNewList);
                    // A current-time version makes this copy outrank both stored copies on the
                    // next load.
                    favData.setVersion(TimeUtil.currentTime());
                    ErrorLogManager.getInstance().logAutoStart("更新直播数据后, 收藏数量:"+favData.getDataSize());
                    saveFavoritesAsync();
                    // ChannelManager is asked to refresh its categories only after the trimmed
                    // list is in place and its save is queued.
                    ChannelManager.getInstance().refreshCategories();
                }
            }
        });
    }
    /**
     * Returns the stored list itself, not a copy, so changes by a caller change the favorites.
     * Each call re-stamps every item's parent category id to "50001".
     */
    public List<LiveChannel> getFavoriteChannels(){
        if(favData!=null){
            List<LiveChannel> list = favData.getList();
            for(LiveChannel item:list){
                item.setParentClazzId("50001");
            }
            return list;
        }else{
            loadFavorites();
            if(favData!=null){
                List<LiveChannel> list = favData.getList();
                for(LiveChannel item:list){
                    item.setParentClazzId("50001");
                }
                return list;
            }else{
                return new ArrayList<>();
            }
        }
    }
    /**
     * Linear scan by id. Returns false for a null channel, an empty id, or when no favorites are
     * loaded.
     */
    public boolean isFavorite(LiveChannel channel) {
        if(favData!=null&& favData.hasData() && channel!=null && !TextUtils.isEmpty(channel.getId())) {
            List<LiveChannel> favoriteList = favData.getList();
            for (LiveChannel liveChannel : favoriteList) {
                if(liveChannel==null|| TextUtils.isEmpty(liveChannel.getId())){
                    continue;
                }
                if(liveChannel.getId().equals(channel.getId())){
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Removes only the first entry whose id matches and returns at once, so the loop never
     * continues over the list it has just changed. Missing input or an empty favorites list makes
     * it a no-op.
     */
    public void removeFavorite(LiveChannel liveChannel) {
        if(liveChannel==null || TextUtils.isEmpty(liveChannel.getId()) || favData==null || !favData.hasData()){
            return;
        }
        ErrorLogManager.getInstance().logAutoStart("删除收藏前, 收藏数量:"+favData.getDataSize());
        List<LiveChannel> favoriteList = favData.getList();
        for(LiveChannel favoriteLiveChannel: favoriteList){
            if(favoriteLiveChannel==null){
                continue;
            }
            if(liveChannel.getId().equals(favoriteLiveChannel.getId())){
                // The matching scan runs outside the lock; only the removal, the version stamp and
                // the queued save run inside it.
                synchronized (lock){
                    favoriteList.remove(favoriteLiveChannel);
                    favData.setVersion(TimeUtil.currentTime());
                    favData.setList(favoriteList);
                    ErrorLogManager.getInstance().logAutoStart("删除收藏后, 收藏数量:"+favData.getDataSize());
                    saveFavoritesAsync();
                    return;
                }
            }
        }
    }
    /**
     * Duplicates are rejected by id, but only when favorites are already loaded and non-empty. The
     * stored entry is a copy moved into the favorites category, and its original category is kept
     * in the src fields.
     */
    public void addFavorite(LiveChannel liveChannel) {
        if(liveChannel==null || TextUtils.isEmpty(liveChannel.getId())){
            return;
        }
        if(favData!=null&& favData.hasData()) {
            ErrorLogManager.getInstance().logAutoStart("添加收藏数据前, 收藏数量:"+favData.getDataSize());
            List<LiveChannel> favoriteList = favData.getList();

            for (LiveChannel favoriteLiveChannel : favoriteList) {
                if(favoriteLiveChannel==null){
                    continue;
                }
                if(liveChannel.getId().equals(favoriteLiveChannel.getId())){
                    return;
                }
            }
        }
        // When nothing has been loaded yet, an empty holder is created so the add can proceed.
        if(favData==null){
            favData = new FavData();
        }
        synchronized (lock){
            LiveChannel newChannel = new LiveChannel();
            newChannel.copy(liveChannel);
            newChannel.setParentClazzId("50001");
            newChannel.setParentClazzName("收藏");
            newChannel.setSrcParentClazzId(liveChannel.getParentClazzId());
            newChannel.setSrcParentClazzName(liveChannel.getParentClazzName());
            List<LiveChannel> list = favData.getList();
            // A fresh FavData may have no list, so one is created before adding.
            if(list==null){
                list = new ArrayList<>();
            }
            list.add(newChannel);
            favData.setVersion(TimeUtil.currentTime());
            favData.setList(list);
            ErrorLogManager.getInstance().logAutoStart("添加收藏数据后, 收藏数量:"+favData.getDataSize());
            saveFavoritesAsync();
        }

    }
}
