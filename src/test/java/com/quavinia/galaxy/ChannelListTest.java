package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavinia.galaxy.fragment.LivePlayFragment;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * J4: OK on the live page opens the channel list on the playing channel: categories, sub-categories,
 * channels with their current programme; OK on a channel plays it; the empty favourites show a hint.
 */
public class ChannelListTest extends AppTestBase {

    /** The programme on air now, by the rule the backend stand-in builds its guide with. */
    private static String onAir(String channelId) throws Exception {
        JsonObject spec = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/backend/data/guide.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject(channelId);
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("GMT+8"));
        int slot = spec.get("slot").getAsInt();
        int index = (now.getHour() * 60 + now.getMinute()) / slot;
        JsonArray names = spec.getAsJsonArray("names");
        return names.get((int) ((index + now.toLocalDate().toEpochDay()) % names.size())).getAsString();
    }

    @Test
    public void listShowsCategoriesAndPlaysTheChosenChannel() throws Exception {
        launchLive();
        press("OK");
        assertTrue(screen(), app.pages().contains("ChannelListFragment"));
        assertTrue(screen(), app.texts().containsAll(java.util.Arrays.asList(
                "收藏", "央视", "综合", "教育", "地方台", "轮播台", "新闻台", "体育台", "电影台")));
        assertTrue(screen(), awaitText(onAir("101"), 3));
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
        assertTrue(screen(), awaitText(onAir("201"), 3));
        // The regional category of another province sits under 地方台.
        press("DOWN", "DOWN");
        assertTrue(screen(), app.texts().containsAll(java.util.Arrays.asList("广东", "广东购物", "广东音乐")));
        assertTrue(screen(), awaitText(onAir("301"), 3));
        // Favourites come first and are empty: the hint tells how to add one.
        press("UP", "UP", "UP", "UP");
        assertTrue(screen(), app.texts().contains("您还没有收藏频道， 打开菜单添加收藏吧"));

        press("DOWN", "DOWN", "DOWN", "DOWN", "RIGHT", "RIGHT", "OK");
        assertTrue(screen(), awaitText("6  广东购物", 2));
        assertEquals(6, live.getCurrentChannel().getNumber());
    }
}
