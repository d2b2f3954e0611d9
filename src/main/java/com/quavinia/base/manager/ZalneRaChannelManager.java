package com.quavinia.base.manager;

import android.text.TextUtils;

import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveClazz;
import com.quavinia.base.bean.ZalneRaChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps live channels to their ZalneRa (pp) channel ids, so that the pp player can play them
 * (LiveChannel.getPpChannelId). The mapping is held in memory; without one the categories pass
 * unchanged.
 */
public class ZalneRaChannelManager {
    private static ZalneRaChannelManager instance;

    public static ZalneRaChannelManager getInstance() {
        if (instance == null) {
            synchronized (ZalneRaChannelManager.class) {
                if (instance == null) {
                    instance = new ZalneRaChannelManager();
                }
            }
        }
        return instance;
    }

    private volatile Map<String, ZalneRaChannel> channelsById = new HashMap<>();

    private ZalneRaChannelManager() {
    }

    /** Replaces the mapping; entries without a live channel id or pp id are skipped. */
    public void setChannels(List<ZalneRaChannel> channels) {
        Map<String, ZalneRaChannel> map = new HashMap<>();
        if (channels != null) {
            for (ZalneRaChannel channel : channels) {
                if (channel == null || TextUtils.isEmpty(channel.getId())
                        || TextUtils.isEmpty(channel.getZalneraId())) {
                    continue;
                }
                map.put(channel.getId(), channel);
            }
        }
        channelsById = map;
    }

    /**
     * Sets the pp channel id on every channel (in categories and their sub-categories) that the
     * mapping names, and returns the same list.
     */
    public List<LiveClazz> mergeChannels(List<LiveClazz> categories) {
        Map<String, ZalneRaChannel> map = channelsById;
        if (categories == null || map.isEmpty()) {
            return categories;
        }
        List<LiveClazz> pending = new ArrayList<>(categories);
        while (!pending.isEmpty()) {
            LiveClazz clazz = pending.remove(pending.size() - 1);
            if (clazz == null) continue;
            if (clazz.getSecClazzList() != null) {
                pending.addAll(clazz.getSecClazzList());
            }
            List<LiveChannel> channels = clazz.getList();
            if (channels == null) continue;
            for (LiveChannel channel : channels) {
                if (channel == null || TextUtils.isEmpty(channel.getId())) continue;
                ZalneRaChannel zalneRa = map.get(channel.getId());
                if (zalneRa != null) {
                    channel.setPpChannelId(zalneRa.getZalneraId());
                }
            }
        }
        return categories;
    }
}
