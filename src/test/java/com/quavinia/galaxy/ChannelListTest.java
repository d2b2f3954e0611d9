package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.quavinia.galaxy.fragment.LivePlayFragment;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * OK on the live page opens the channel list on the playing channel: categories, sub-categories,
 * channels with their current programme; OK on a channel plays it; the empty favourites show a hint.
 */
public class ChannelListTest extends AppTestBase {

    /** Whether a programme of the channel's guide (backend stand-in data) shows within 3 s. */
    private boolean showsProgramme(String channelId) throws Exception {
        JsonArray names = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/backend/data/guide.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject(channelId).getAsJsonArray("names");
        for (double waited = 0; waited <= 3; waited += 0.5) {
            for (int i = 0; i < names.size(); i++) {
                if (app.texts().contains(names.get(i).getAsString())) {
                    return true;
                }
            }
            app.settle(0.5);
        }
        return false;
    }

    @Test
    public void listShowsCategoriesAndPlaysTheChosenChannel() throws Exception {
        launchLive();
        press("OK");
        assertTrue(screen(), app.pages().contains("ChannelListFragment"));
        assertTrue(screen(), app.texts().containsAll(java.util.Arrays.asList(
                "收藏", "央视", "综合", "教育", "地方台", "轮播台", "新闻台", "体育台", "电影台")));
        assertTrue(screen(), showsProgramme("101"));
        assertTrue(screen(), app.focus().startsWith("ListView #lvChannel"));

        press("DOWN", "OK");
        assertFalse(screen(), app.pages().contains("ChannelListFragment"));
        assertTrue(screen(), awaitText("2  体育台", 2));
        LivePlayFragment live = (LivePlayFragment) app.activity.getFragmentManager()
                .findFragmentByTag(LivePlayFragment.class.getName());
        assertEquals(2, live.getCurrentChannel().getNumber());

        // 综合 has sub-categories: the first one's channels are listed with their current programme.
        press("OK", "LEFT", "DOWN");
        assertTrue(screen(), app.texts().containsAll(java.util.Arrays.asList("综艺", "少儿", "综艺台")));
        assertTrue(screen(), showsProgramme("201"));
        // The regional category of another province sits under 地方台; the shopping channel has its shop tip.
        press("DOWN", "DOWN");
        assertTrue(screen(), app.texts().containsAll(java.util.Arrays.asList("广东", "广东购物", "广东音乐", "购物直播中")));
        assertTrue(screen(), showsProgramme("301"));
        // Favourites come first and are empty: the hint tells how to add one.
        press("UP", "UP", "UP", "UP");
        assertTrue(screen(), app.texts().contains("您还没有收藏频道， 打开菜单添加收藏吧"));

        press("DOWN", "DOWN", "DOWN", "DOWN", "RIGHT", "RIGHT", "OK");
        assertTrue(screen(), awaitText("6  广东购物", 2));
        assertEquals(6, live.getCurrentChannel().getNumber());
    }
}
