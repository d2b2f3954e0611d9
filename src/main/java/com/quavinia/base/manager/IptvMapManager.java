/*
 * Keeps a string-to-string map, loaded synchronously from DataStore under "iptv_map" when the
 * singleton is created and starting empty if nothing is stored. putValue adds only keys that are
 * not yet present, so the first value stored for a key is kept. Each insert queues an asynchronous
 * save of the whole map.
 */
package com.quavinia.base.manager;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.util.DataStore;

import java.util.HashMap;

public class IptvMapManager {
    private static IptvMapManager instance;
    private HashMap<String,String> map;

    private IptvMapManager() {
        loadMap();
    }
    private void saveMapAsync() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.putData("iptv_map", map);
            }
        });
    }
    public boolean hasKey(String key) {
        if(map==null){
            return false;
        }
        return map.containsKey(key);
    }
    public static IptvMapManager getInstance() {
        if (instance == null) {
            synchronized (IptvMapManager.class) {
                if (instance == null) {
                    instance = new IptvMapManager();
                }
            }
        }
        return instance;
    }
    private void loadMap() {
        map = DataStore.load("iptv_map");
        if(map==null){
            map = new HashMap<>();
        }
    }

    /**
     * For a key that is absent, HashMap.get yields null.
     */
    public String getValue(String key) {
        if(map==null){
            return "";
        }
        return map.get(key);
    }

    public void putValue(String key,String value) {
        if(map==null || map.containsKey(key)){
            return;
        }
        map.put(key,value);
        saveMapAsync();
    }
}
