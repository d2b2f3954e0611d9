/*
 * Orders a channel's playback sources. sortByStrategy keeps only sources whose type names an
 * enabled strategy, in the order StrategyManager gives the strategies, and stamps each with that
 * strategy's time. applyFirstSource then puts the source whose URL matches the channel's
 * first-source URL at the front. filterByPrefix and hasPrefixSource run that ordering and then
 * test URLs against semicolon-separated prefixes; filterByPrefix takes its prefixes from the
 * server time-shift setting.
 */
package com.quavinia.base.util;

import android.text.TextUtils;

import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.bean.StrategyList;
import com.quavinia.base.manager.FirstSourceManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.StrategyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 源地址排序
 */

public class LiveSourceSorter {

    /**
     * A source whose URL equals the first-source URL is replaced by a new entry typed firstSource.
     * The entry keeps the source's mode and headers, takes its start time from
     * ServerConfigManager, and is inserted at index 0. Example: sources [A, B, C] with first
     * source C become [C', A, B].
     */
    private static void applyFirstSource(LiveChannel channel, List<LiveChannelSource> sources) {

        String firstSource = FirstSourceManager.getInstance().getSourceUrl(channel);
        if (channel == null || TextUtils.isEmpty(firstSource) || sources.isEmpty()) {
            return;
        }
        for (int i = 0 ; i < sources.size();i++) {
            LiveChannelSource source = sources.get(i);
            if (source == null || TextUtils.isEmpty(source.getUrl())) {
                continue;
            }
            if (firstSource.equals(source.getUrl())){
                LiveChannelSource extra = new LiveChannelSource();
                extra.setStartTime(ServerConfigManager.getInstance().getFirstSourceTime());
                extra.setMode(source.getMode());
                extra.setHeaderList(source.getHeaderList());
                extra.setSourceType("firstSource");
                extra.setUrl(source.getUrl());
                sources.remove(i);
                sources.add(0, extra);
            }
        }
    }

    public static List<LiveChannelSource> filterByPrefix(LiveChannel channel, List<LiveChannelSource> sources) {
        List<LiveChannelSource> list = new ArrayList<>();
        String setting = ServerConfigManager.getInstance().getTimeShiftSource();
        String[] prefixes = setting.split(";");
        // An empty setting returns an empty list before any sorting. Sources with a null or empty
        // URL are skipped.
        if (TextUtils.isEmpty(setting) || prefixes.length <= 0) {
            return list;
        }
        List<LiveChannelSource> filterResult = sortByStrategy(channel, sources);
        for (LiveChannelSource source : filterResult) {
            if (source == null || TextUtils.isEmpty(source.getUrl())) {
                continue;
            }
            for (String urlPrefix : prefixes) {
                if (TextUtils.isEmpty(urlPrefix)) {
                    continue;
                }
                if (source.getUrl().startsWith(urlPrefix)) {
                    list.add(source);
                }
            }
        }
        return list;
    }

    /**
     * With no sources or no strategies, the input list comes back as is, with no first-source
     * step. Otherwise a new list is built and sources of a type no strategy names are dropped.
     * Names match ignoring case, and the matched input objects get the strategy time, so the
     * caller's sources change too. Example: strategies [hls, p2p] and sources typed p2p, hls, udp
     * give [hls, p2p].
     */
    public static List<LiveChannelSource> sortByStrategy(LiveChannel channel, List<LiveChannelSource> sources) {
        List<LiveChannelSource> list = new ArrayList<>();
        List<StrategyList.Strategy> strategyList = StrategyManager.getInstance().getStrategies();
        if (sources == null || sources.isEmpty() || strategyList == null || strategyList.isEmpty()) {
            applyFirstSource(channel, list);
            return sources;
        }
        for (StrategyList.Strategy st : strategyList) {
            if (st == null || TextUtils.isEmpty(st.getName()) || st.isDisable()) {
                continue;
            }
            for (LiveChannelSource source : sources) {
                if (st.getName().equalsIgnoreCase(source.getSourceType())) {
                    source.setStartTime(st.getTime());
                    list.add(source);
                }
            }
        }
        applyFirstSource(channel, list);
        return list;
    }

    /**
     * True as soon as any strategy-ordered source URL starts with one of the non-empty prefixes.
     * An empty prefix, an empty ordered list or no match gives false.
     */
    public static boolean hasPrefixSource(LiveChannel channel, List<LiveChannelSource> sources, String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            return false;
        }
        String[] prefixes = prefix.split(";");
        if (TextUtils.isEmpty(prefix) || prefixes.length <= 0) {
            return false;
        }
        sources = sortByStrategy(channel, sources);
        if (sources == null || sources.isEmpty()) {
            return false;
        }
        for (LiveChannelSource source : sources) {
            if (source == null || TextUtils.isEmpty(source.getUrl())) {
                continue;
            }
            for (String urlPrefix : prefixes) {
                if (TextUtils.isEmpty(urlPrefix)) {
                    continue;
                }
                if (source.getUrl().startsWith(urlPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
