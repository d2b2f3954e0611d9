/*
 * Toggles the playing channel's favourite state from the menu and checks both the menu label and
 * FavoriteManager. It then opens the channel list to see the favourites category hold the channel,
 * and toggles the favourite off again.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.FavoriteManager;
import com.quavinia.galaxy.fragment.LivePlayFragment;

import org.junit.Test;

/** MENU row 1 adds the playing channel to the favourites and removes it again. */
public class FavouriteTest extends AppTestBase {

    @Test
    public void menuRowOneTogglesFavourite() {
        launchLive();
        LivePlayFragment live = (LivePlayFragment) app.activity.getFragmentManager()
                .findFragmentByTag(LivePlayFragment.class.getName());
        press("MENU");
        assertTrue(screen(), app.texts().contains("加入收藏"));
        // DOWN from the top row reaches the favourite row; OK flips its label from 加入收藏 to 取消收藏.
        press("DOWN", "OK");
        assertTrue(screen(), app.texts().contains("取消收藏"));
        assertTrue(FavoriteManager.getInstance().isFavorite(live.getCurrentChannel()));

        // The favourites category of the channel list now holds the channel.
        press("BACK", "OK", "LEFT", "UP");
        assertTrue(screen(), app.texts().contains("新闻台"));
        assertFalse(screen(), app.texts().contains("体育台"));
        assertFalse(screen(), app.texts().contains("您还没有收藏频道， 打开菜单添加收藏吧"));

        press("BACK", "MENU", "DOWN", "OK");
        assertTrue(screen(), app.texts().contains("加入收藏"));
        assertFalse(FavoriteManager.getInstance().isFavorite(live.getCurrentChannel()));
        // Category 0 is the favourites list, and it is empty again.
        assertTrue(ChannelManager.getInstance().getCategories().get(0).getList().isEmpty());
    }
}
