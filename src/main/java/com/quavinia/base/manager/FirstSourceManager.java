/*
 * Remembers, per channel id, a preferred source URL and an index, kept as a list of FirstSource
 * entries persisted in DataStore under "firstsourlist". The list loads on the cache thread pool
 * when the singleton is created, so lookups return null until it has been read, and updateSource
 * creates the list if it is still null. Each change queues an asynchronous write of the whole
 * list. The lookup and update methods catch any exception and return null or nothing.
 */
package com.quavinia.base.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.FirstSource;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.util.DataStore;

import java.util.ArrayList;
import java.util.List;

public class FirstSourceManager {
    private static FirstSourceManager instance;

    private List<FirstSource> sources;

    private FirstSourceManager() {
        loadSourcesAsync();
    }

    /**
     * Returns the first entry whose channel id equals the channel's id. Entries with an empty id
     * are skipped.
     */
    @Nullable
    public FirstSource findSource(LiveChannel liveChannel) {
        try{
            if(liveChannel==null || TextUtils.isEmpty(liveChannel.getId()) || sources==null || sources.isEmpty()){
                return null;
            }
            for(FirstSource item : sources){
                if(item==null || TextUtils.isEmpty(item.getChannelId()) ){
                    continue;
                }
                if(item.getChannelId().equals(liveChannel.getId())){
                    return item;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    public static FirstSourceManager getInstance() {
        if (instance == null) {
            synchronized (FirstSourceManager.class) {
                if (instance == null) {
                    instance = new FirstSourceManager();
                }
            }
        }
        return instance;
    }
    private void loadSourcesAsync() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    sources = DataStore.get("firstsourlist", "firstsourlist_new");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Rejects a channel without an id and a source without a URL. When no list exists yet, it
     * starts one with a single entry.
     */
    public FirstSource updateSource(int type, LiveChannel liveChannel, LiveChannelSource source) {
        try{
            if(liveChannel==null || source==null || TextUtils.isEmpty(liveChannel.getId()) || TextUtils.isEmpty(source.getUrl())){
                return null;
            }
            if(sources==null){
                sources = new ArrayList<>();
                FirstSource firstSource = new FirstSource(type,liveChannel.getId(),liveChannel.getName(),source.getUrl());
                sources.add(firstSource);
                saveSources(sources);
                return firstSource;
            }
            boolean needAdd = true;
            FirstSource targetFirstSource = null;
            // The loop does not break, so every entry with the channel's id gets the new URL and
            // index and queues its own save; the last one updated is returned.
            for(FirstSource item : sources){
                if(item==null || TextUtils.isEmpty(item.getChannelId()) ){
                    continue;
                }
                if(item.getChannelId().equals(liveChannel.getId())){
                    needAdd=false;
                    item.setSourceUrl(source.getUrl());
                    item.setIndex(type);
                    saveSources(sources);
                    targetFirstSource = item;
                }
            }
            // No entry had this channel id, so a new one is appended and returned.
            if(needAdd){
                FirstSource firstSource = new FirstSource(type,liveChannel.getId(),liveChannel.getName(),source.getUrl());
                sources.add(firstSource);
                saveSources(sources);
                targetFirstSource = firstSource;
            }
            return targetFirstSource;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * An entry is removed only when both the channel id and the URL match, and only the first such
     * entry; the break ends iteration right after the removal.
     */
    public void removeSource(LiveChannel liveChannel,String sourceUrl) {
        try{
            if(liveChannel==null || TextUtils.isEmpty(liveChannel.getId()) || TextUtils.isEmpty(sourceUrl) || sources==null || sources.isEmpty()){
                return;
            }
            String channelId = liveChannel.getId();
            for(FirstSource item : sources){
                // An entry with an empty channel id or URL ends the whole method, so no later
                // entry is examined.
                if(item==null || TextUtils.isEmpty(item.getChannelId()) || TextUtils.isEmpty(item.getSourceUrl()) ){
                    return;
                }
                if(channelId.equals(item.getChannelId()) && sourceUrl.equals(item.getSourceUrl())){
                    sources.remove(item);
                    saveSources(sources);
                    break;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same matching as findSource, but returns only the stored URL, or null when there is no
     * match.
     */
    @Nullable
    public String getSourceUrl(LiveChannel liveChannel) {
        try{
            if(liveChannel==null || TextUtils.isEmpty(liveChannel.getId()) || sources==null || sources.isEmpty()){
                return null;
            }
            for(FirstSource item : sources){
                if(item==null || TextUtils.isEmpty(item.getChannelId()) ){
                    continue;
                }
                if(item.getChannelId().equals(liveChannel.getId())){
                    return item.getSourceUrl();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The queued task holds the list reference and writes its contents when it runs, so later
     * edits before it runs are included.
     */
    private void saveSources(List<FirstSource> sources) {
        if(sources==null){
            return ;
        }
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("firstsourlist","firstsourlist_new",sources);
            }
        });
    }
}
