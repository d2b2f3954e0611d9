/*
 * Checks the source ordering and switching rules directly on the managers, without the app UI.
 * setUp installs a strategy with three named entries and a channel with four sources. The tests
 * then sort those sources, pin one as the first source, step a DownloadModeChooser through them,
 * and ask DModeManager for the channel's mode.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.bean.DMode;
import com.quavinia.base.bean.DModeList;
import com.quavinia.base.bean.StrategyList;
import com.quavinia.base.download.DownloadModeChooser;
import com.quavinia.base.download.SingleDownloadMode;
import com.quavinia.base.manager.DModeManager;
import com.quavinia.base.manager.FirstSourceManager;
import com.quavinia.base.manager.StrategyManager;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.LiveSourceSorter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules failover rests on: the strategy orders and filters a channel's sources, a
 * pinned source goes first, and the chooser steps through the sources both ways, wrapping round.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FailoverRulesTest {

    private static final Gson GSON = new Gson();

    private LiveChannel channel;

    @Before
    public void setUp() {
        BaseApplication.INSTANCE = new BaseApplication(RuntimeEnvironment.getApplication(), 0, false, 0, 0, new Intent());
        DataStore.init(RuntimeEnvironment.getApplication());
        // The strategy enables pptv (prioritytime 7) and SOURCE (prioritytime 9) and disables hls;
        // the sort keeps the stream named "source" even though the strategy spells it SOURCE.
        StrategyManager.getInstance().update(0, GSON.fromJson("{\"version\":4,\"srcList\":["
                + "{\"name\":\"pptv\",\"prioritytime\":7,\"status\":1},"
                + "{\"name\":\"hls\",\"prioritytime\":5,\"status\":0},"
                + "{\"name\":\"SOURCE\",\"prioritytime\":9,\"status\":1}]}", StrategyList.class));
        // Four sources: hls, which the strategy disables, then source, pptv, and odd, which no
        // strategy entry names.
        channel = GSON.fromJson("{\"id\":\"102\",\"number\":2,\"name\":\"体育台\",\"streams\":["
                + "{\"url\":\"http://h/offline.m3u8\",\"name\":\"hls\",\"playtype\":1},"
                + "{\"url\":\"source://jxntv2/sports\",\"name\":\"source\",\"playtype\":3},"
                + "{\"url\":\"PPTV://sports\",\"name\":\"pptv\",\"playtype\":6},"
                + "{\"url\":\"odd://x\",\"name\":\"odd\",\"playtype\":1}]}", LiveChannel.class);
    }

    @Test
    public void strategyOrdersAndDropsDisabledAndUnknownSources() {
        List<LiveChannelSource> sorted = LiveSourceSorter.sortByStrategy(channel, channel.getStreams());
        // Only pptv and source remain, with pptv first; its prioritytime 7 becomes the source's
        // start time.
        assertEquals(2, sorted.size());
        assertEquals("PPTV://sports", sorted.get(0).getUrl());
        assertEquals(7, sorted.get(0).getStartTime());
        assertEquals("source://jxntv2/sports", sorted.get(1).getUrl());
    }

    @Test
    public void pinnedSourceGoesFirst() throws Exception {
        FirstSourceManager.getInstance();
        Thread.sleep(300);
        channel.setId("902");
        FirstSourceManager.getInstance().updateSource(2, channel, channel.getStreams().get(1));
        List<LiveChannelSource> sorted = LiveSourceSorter.sortByStrategy(channel, channel.getStreams());
        assertEquals(2, sorted.size());
        assertEquals("source://jxntv2/sports", sorted.get(0).getUrl());
        assertEquals("firstSource", sorted.get(0).getSourceType());
        assertEquals("PPTV://sports", sorted.get(1).getUrl());
    }

    @Test
    public void chooserStepsBothWaysAndWrapsRound() {
        // The first three streams are index 0 hls, 1 source and 2 pptv, and the chooser steps over
        // all three, hls included.
        List<LiveChannelSource> sources = new ArrayList<>(channel.getStreams().subList(0, 3));
        DownloadModeChooser chooser = new DownloadModeChooser();
        chooser.prepare(channel, sources);
        // Trace from the start: chooseMode(5) selects index 2, the last of three; chooseMode(3)
        // then moves from 2 to 0, wrapping past the end; 4 followed by 2 ends at 2 again; and 6
        // returns to 0.
        assertTrue(chooser.chooseMode(5) instanceof SingleDownloadMode);
        assertEquals(2, chooser.getSourceIndex());
        chooser.chooseMode(3);
        assertEquals(0, chooser.getSourceIndex());
        chooser.chooseMode(4);
        chooser.chooseMode(2);
        assertEquals(2, chooser.getSourceIndex());
        chooser.chooseMode(6);
        assertEquals(0, chooser.getSourceIndex());
    }

    @Test
    public void channelRuleWithoutChannelNameMatchesNothing() {
        // The rule names only a channel class, 体育, with no channel name; even with the channel
        // placed in that class, the mode stays SingleMode.
        DModeManager.getInstance().setModeList(GSON.fromJson("{\"way\":1,\"data\":[{\"class_channel\":[\"体育\"]}]}", DModeList.class));
        channel.setSrcParentClazzName("体育");
        assertEquals(DMode.SingleMode, DModeManager.getInstance().getModeForChannel(channel));
    }

    @Test
    public void noSourceLeftGivesNoMode() {
        DownloadModeChooser chooser = new DownloadModeChooser();
        // With an empty source list, both calls give null.
        chooser.prepare(channel, new ArrayList<LiveChannelSource>());
        assertNull(chooser.chooseMode(0));
        assertNull(chooser.chooseMode(3));
    }
}
