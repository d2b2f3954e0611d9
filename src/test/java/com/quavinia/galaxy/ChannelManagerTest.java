/*
 * Checks the category lists that the singleton ChannelManager builds from a LiveClazzWrapper. The
 * static helpers build channels and categories, set the device region in NetInfoHolder, and pass a
 * new data version to updateChannelData. Tests then read getCategories, getChannelsFlat,
 * getAllChannels, getSearchCategories and the lookup methods. The manager, the favourites and the
 * region are process-wide singletons, so each test sets the region first and undoes any favourite
 * it adds. ChannelNavigatorTest reuses these helpers through static imports and shares the same
 * version counter.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveClazz;
import com.quavinia.base.bean.LiveClazzWrapper;
import com.quavinia.base.bean.LocalNetInfo;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.FavoriteManager;
import com.quavinia.base.util.NetInfoHolder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How ChannelManager builds the categories the channel list and channel up/down use: favourites
 * first, the device's province after 卫视, other provinces under 地方台, rotation last; the flat
 * list with and without favourites; the number search entry; same-version data ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    /**
     * Counter behind the version strings "v1", "v2" and so on; load increments it before each
     * load, and the same-version test reuses its current value.
     */
    private static int version;

    @BeforeClass
    public static void noBackend() {
        // Nothing here may reach a real host: any request goes to a closed local port.
        System.setProperty("apiurls.test.base", "http://127.0.0.1:9");
    }

    /**
     * The name is derived from the number, so channel 40 is named "ch40"; the parent id ties the
     * channel to its category.
     */
    static LiveChannel channel(String id, int number, String parent) {
        LiveChannel channel = new LiveChannel();
        channel.setId(id);
        channel.setNumber(number);
        channel.setName("ch" + number);
        channel.setParentClazzId(parent);
        return channel;
    }

    /**
     * The channels are copied into an ArrayList because Arrays.asList returns a fixed-size list,
     * and the manager may need to change its lists.
     */
    static LiveClazz clazz(String id, String name, int type, LiveChannel... channels) {
        LiveClazz clazz = new LiveClazz();
        clazz.setId(id);
        clazz.setName(name);
        clazz.setType(type);
        clazz.setList(new ArrayList<>(Arrays.asList(channels)));
        return clazz;
    }

    /** Loads the categories as the channel loader does; each call is a new data version. */
    static ChannelManager load(LiveClazz... clazzes) {
        LiveClazzWrapper wrapper = new LiveClazzWrapper();
        // Pre-increment gives each load a version no earlier load used, so updateChannelData never
        // skips it as unchanged.
        wrapper.setVersion("v" + (++version));
        wrapper.setClazzList(new ArrayList<>(Arrays.asList(clazzes)));
        // The manager is a singleton, so what it holds carries over between tests and test
        // classes.
        ChannelManager manager = ChannelManager.getInstance();
        manager.updateChannelData(wrapper);
        return manager;
    }

    /**
     * Set on the first call, so only that call waits.
     */
    private static boolean favouritesLoaded;

    /** The favourites, once their first load from storage (on a pool thread) has finished. */
    static FavoriteManager favourites() {
        FavoriteManager manager = FavoriteManager.getInstance();
        if (!favouritesLoaded) {
            favouritesLoaded = true;
            try {
                // A fixed one-second wait, not a check that loading has finished; later calls skip
                // it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
        }
        return manager;
    }

    /**
     * The manager compares this province against regional category names, as the tests below show:
     * "广东省" selects the category named 广东.
     */
    static void region(String province) {
        LocalNetInfo info = new LocalNetInfo();
        info.setRegion(province);
        // The city is set to an empty string rather than left unset.
        info.setCity("");
        NetInfoHolder.setNetInfo(info);
    }

    private static List<String> names(List<LiveClazz> clazzes) {
        List<String> names = new ArrayList<>();
        for (LiveClazz clazz : clazzes) {
            names.add(clazz.getName());
        }
        return names;
    }

    @Test
    public void provinceCategoryFollowsSatelliteOthersGoUnderLocal() {
        // The region matches 广东 only, so 北京 should land under 地方台.
        region("广东省");
        LiveClazz beijing = clazz("4", "北京", 3, channel("401", 40, "4"));
        LiveClazz rotation = clazz("5", "轮播一", 2, channel("501", 50, "5"));
        // Worked case: 央视 and 卫视 (type 1) stay in order, 广东 (type 3, matching) follows 卫视, 北京
        // (type 3, not matching) goes under 地方台, 轮播一 (type 2) under 轮播台, and 其他 (type 7) does not
        // appear among the top-level names.
        List<LiveClazz> categories = load(clazz("1", "央视", 1, channel("101", 1, "1")),
                clazz("2", "卫视", 1, channel("201", 2, "2")),
                clazz("3", "广东", 3, channel("301", 3, "3")), beijing, rotation,
                clazz("6", "其他", 7, channel("601", 60, "6"))).getCategories();
        assertEquals(Arrays.asList("收藏", "央视", "卫视", "广东", "地方台", "轮播台"), names(categories));
        // The expected id of the 地方台 group; the assertion after it checks that 北京 is the group's
        // only sub-category.
        assertEquals("50003", categories.get(4).getId());
        assertEquals(Arrays.asList(beijing), categories.get(4).getSecClazzList());
        // The expected id of the 轮播台 group, which holds the single rotation category.
        assertEquals("50002", categories.get(5).getId());
        assertEquals(Arrays.asList(rotation), categories.get(5).getSecClazzList());
    }

    @Test
    public void withoutMatchingProvinceEveryRegionalCategoryIsLocal() {
        // An empty region matches no province, so 广东 goes under 地方台 even though it is loaded
        // first; 轮播台 still appears with no type-2 category.
        region("");
        List<LiveClazz> categories = load(clazz("3", "广东", 3, channel("301", 3, "3")),
                clazz("1", "央视", 1, channel("101", 1, "1"))).getCategories();
        assertEquals(Arrays.asList("收藏", "央视", "地方台", "轮播台"), names(categories));
        assertEquals("广东", categories.get(2).getSecClazzList().get(0).getName());
    }

    @Test
    public void favouritesAreInTheFlatListButNotInAllChannels() {
        region("");
        ChannelManager manager = load(clazz("1", "央视", 1, channel("101", 1, "1"), channel("102", 2, "1")));
        favourites().addFavorite(channel("102", 2, "1"));
        // The favourite was added after load, so the categories are rebuilt here to include it.
        manager.refreshCategories();
        List<LiveChannel> flat = manager.getChannelsFlat();
        // Two loaded channels plus the favourite's copy, which comes first and takes the parent id
        // 50001; getAllChannels still counts only the 2 loaded channels.
        assertEquals(3, flat.size());
        assertEquals("102", flat.get(0).getId());
        assertEquals("50001", flat.get(0).getParentClazzId());
        assertEquals(2, manager.getAllChannels().size());
        // The number search entry leads the search categories and holds the flat list.
        List<LiveClazz> search = manager.getSearchCategories();
        // The search list's first entry carries 50000 and the 3 flat entries, and the favourites
        // entry 50001 follows it.
        assertEquals("50000", search.get(0).getId());
        assertEquals(3, search.get(0).getList().size());
        assertEquals("50001", search.get(1).getId());
        // A number resolves to the first entry in the flat list: the favourite.
        assertEquals("50001", manager.findChannelByNumber(2).getParentClazzId());
        // Removes the favourite again so later tests start with empty favourites in the shared
        // manager.
        favourites().removeFavorite(channel("102", 2, "50001"));
    }

    @Test
    public void positionBelowOneOrEmptyCategoryFindsNoChannel() {
        region("");
        ChannelManager manager = load(clazz("1", "央视", 1, channel("101", 1, "1")), clazz("9", "空", 1));
        // Positions are 1-based: 1 is the first channel, and 0 gives null, as does any position in
        // the empty category 空.
        assertEquals("101", manager.findChannelByClazzAndIndex("央视", 1).getId());
        assertNull(manager.findChannelByClazzAndIndex("央视", 0));
        assertNull(manager.findChannelByClazzAndIndex("空", 1));
    }

    @Test
    public void dataOfTheSameVersionIsIgnored() {
        region("");
        ChannelManager manager = load(clazz("1", "央视", 1, channel("101", 1, "1")));
        LiveClazzWrapper same = new LiveClazzWrapper();
        // Reuses the last version string, so the manager is expected to keep the 央视 data and drop
        // 新.
        same.setVersion("v" + version);
        same.setClazzList(new ArrayList<>(Arrays.asList(clazz("9", "新", 1, channel("901", 9, "9")))));
        manager.updateChannelData(same);
        assertEquals(Arrays.asList("收藏", "央视", "地方台", "轮播台"), names(manager.getCategories()));
        assertTrue(manager.isDataReady());
        assertFalse(manager.getChannelsFlat().isEmpty());
    }
}
