/*
 * Holds a region-based block list, loaded from DataStore at construction and replaced through
 * updateShieldList. ChannelManager.buildCategories calls filterChannels before grouping
 * categories. Each ShieldData entry names provinces and cities, and when the device's region or
 * city is listed, the entry's category names and category-channel pairs are removed from the data.
 * Saves run on the cache thread pool.
 */
package com.quavinia.base.manager;

import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveClazz;
import com.quavinia.base.bean.ShieldData;
import com.quavinia.base.bean.ShieldList;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.NetInfoHolder;

import java.util.ArrayList;
import java.util.List;

public class ShieldManager {
    private static ShieldManager instance;

    public static ShieldManager getInstance() {
        if (instance == null) {
            synchronized (ShieldManager.class) {
                if (instance == null) {
                    instance = new ShieldManager();
                }
            }
        }
        return instance;
    }

    private ShieldList shieldList;

    private ShieldManager(){
        loadShieldList();
    }

    private void loadShieldList() {
        shieldList = DataStore.load("key_shield_list");
    }

    private void saveShieldList(){
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.putData("key_shield_list",shieldList);
            }
        });
    }

    /**
     * The in-memory list changes at once; the stored copy is written later on the cache pool.
     */
    public void updateShieldList(ShieldList shieldList) {
        this.shieldList = shieldList;
        saveShieldList();
    }

    /**
     * "1" is returned while no list is loaded.
     */
    public String getShieldVersion() {
        if (shieldList == null) {
            return "1";
        }
        return shieldList.getVersion();
    }

    public List<LiveClazz> filterChannels(List<LiveClazz> data) {
        // The input comes back unchanged when there is no shield data or no input.
        if (shieldList == null || !shieldList.hasData() || data == null || data.isEmpty()) {
            Log.i("test_shield","数据为空:");
            return data;
        }
        String province = NetInfoHolder.getRegion();
        String city = NetInfoHolder.getCity();
        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city)) {
            // An unknown province or city also leaves the input unchanged.
            return data;
        }
        List<LiveClazz> result = new ArrayList<>();
        // Category removal works on this copy, so the caller's top-level list keeps its entries.
        result.addAll(data);
        List<ShieldData> shields = shieldList.getList();
        for (ShieldData shieldData : shields) {
            List<String> provinceList = shieldData.getProvinceList();
            if (!TextUtils.isEmpty(province) && provinceList != null && provinceList.contains(province)) {
                applyShield(shieldData, result);
            }
            List<String> cityList = shieldData.getCityList();
            // An entry that matches both the province and the city is applied twice; the second
            // pass finds its targets already removed.
            if (!TextUtils.isEmpty(city) && cityList != null && cityList.contains(city)) {
                applyShield(shieldData, result);
            }
        }
        return result;
    }

    /**
     * For each category name, only the first category with that name is removed. The break right
     * after remove ends the loop, which also keeps the removal from disturbing the ongoing
     * iteration.
     */
    private List<LiveClazz> applyShield(ShieldData sd, List<LiveClazz> result) {
        List<String> clazzList = sd.getClazzList();
        if (clazzList != null && !clazzList.isEmpty()) {
            for (String clazz : clazzList) {
                if (TextUtils.isEmpty(clazz)) {
                    continue;
                }
                for (LiveClazz liveClazz : result) {
                    if (liveClazz == null || TextUtils.isEmpty(liveClazz.getName())) {
                        continue;
                    }
                    if (clazz.equals(liveClazz.getName())) {
                        result.remove(liveClazz);
                        Log.i("test_shield","删除分类:" + liveClazz.getName() + "  分类数量:" + result.size());
                        break;
                    }
                }
            }
        }

        List<String> channelList = sd.getChannelList();
        if (channelList != null && !channelList.isEmpty()) {
            for (String channel : channelList) {
                if (TextUtils.isEmpty(channel)) {
                    continue;
                }
                // 格式: 分类名-频道名
                String[] items = channel.split("-");
                String clazzName = items[0];
                String channelName = items[1];
                // Only top-level categories are matched by name; sub-categories are not searched.
                // In each matching category, the first channel with that name is removed.
                for (LiveClazz liveClazz : result) {
                    if (liveClazz == null || !clazzName.equals(liveClazz.getName())) {
                        continue;
                    }
                    List<LiveChannel> channels = liveClazz.getList();
                    if (channels == null || channels.isEmpty()) {
                        continue;
                    }
                    for (LiveChannel ch : channels) {
                        if (channelName.equals(ch.getName())) {
                            Log.i("test_shield","删除频道:" + ch.getName());
                            channels.remove(ch);
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }
}
