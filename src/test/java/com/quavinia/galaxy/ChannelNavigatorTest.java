package com.quavinia.galaxy;

import static com.quavinia.galaxy.ChannelManagerTest.channel;
import static com.quavinia.galaxy.ChannelManagerTest.clazz;
import static com.quavinia.galaxy.ChannelManagerTest.load;
import static com.quavinia.galaxy.ChannelManagerTest.region;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavinia.base.bean.LiveClazz;
import com.quavinia.base.event.ChannelSwitchEvent;
import com.quavinia.base.event.RemoveFavEvent;
import com.quavinia.base.manager.ChannelNavigator;
import com.quavinia.base.manager.FavoriteManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ChannelNavigator's rules behind channel up/down, the number jump and the channel list: wrapping
 * at both ends, no switch to the channel already playing unless a replay is forced, a channel
 * resolved by id and category, the list position of a sub-category channel, and a removed
 * favourite that is playing.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelNavigatorTest {

    private final List<String> switched = new ArrayList<>();
    private ChannelNavigator navigator;

    @BeforeClass
    public static void noBackend() {
        System.setProperty("apiurls.test.base", "http://127.0.0.1:9");
    }

    @Subscribe
    public void onSwitch(ChannelSwitchEvent event) {
        switched.add(event.getLiveChannel().getParentClazzId() + "/" + event.getLiveChannel().getId());
    }

    @Before
    public void setUp() {
        region("");
        LiveClazz mix = new LiveClazz();
        mix.setId("2");
        mix.setName("综合");
        mix.setType(1);
        mix.setSecClazzList(new ArrayList<>(Arrays.asList(
                clazz("21", "综艺", 1, channel("201", 4, "21")),
                clazz("22", "少儿", 1, channel("202", 5, "22"), channel("203", 6, "22")))));
        load(clazz("1", "央视", 1, channel("101", 1, "1"), channel("102", 2, "1")), mix);
        navigator = new ChannelNavigator();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void upAndDownWrapAtBothEnds() {
        navigator.playByNumber(1);
        navigator.playPrevious(102);
        navigator.playNext(102);
        navigator.playNext(102);
        assertEquals(Arrays.asList("1/101", "22/203", "1/101", "1/102"), switched);
    }

    @Test
    public void sameChannelIsNotSwitchedAgainUnlessReplayed() {
        navigator.playByNumber(2);
        navigator.playById("102");
        assertEquals(1, switched.size());
        navigator.replayCurrent(107);
        assertEquals(Arrays.asList("1/102", "1/102"), switched);
    }

    @Test
    public void subCategoryChannelGivesItsListPosition() {
        navigator.playByNumber(6);
        // 收藏 is category 0, 央视 1, 综合 2; 少儿 is its second sub-category, the channel its second.
        assertArrayEquals(new int[]{2, 1, 1}, navigator.getChannelPosition());
        navigator.playByNumber(2);
        assertArrayEquals(new int[]{1, -1, 1}, navigator.getChannelPosition());
    }

    @Test
    public void favouriteEntryIsResolvedByItsCategoryAndRemovalFallsBackToTheChannel() {
        ChannelManagerTest.favourites().addFavorite(channel("202", 5, "22"));
        com.quavinia.base.manager.ChannelManager.getInstance().refreshCategories();
        navigator.playChannel(104, channel("202", 5, "50001"));
        assertEquals(Arrays.asList("50001/202"), switched);
        // The favourite is the first flat entry, so the next channel is the first of 央视.
        navigator.playNext(102);
        assertEquals("1/101", switched.get(1));
        navigator.playChannel(104, channel("202", 5, "50001"));

        FavoriteManager.getInstance().removeFavorite(navigator.getCurrentChannel());
        navigator.onRemoveFavorite(new RemoveFavEvent(navigator.getCurrentChannel()));
        // Same channel: no new switch, but the playing entry is now the one in its own category.
        assertEquals(3, switched.size());
        assertEquals("22", navigator.getCurrentChannel().getParentClazzId());
        assertTrue(FavoriteManager.getInstance().getFavoriteChannels().isEmpty());
    }
}
