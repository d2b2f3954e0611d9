/*
 * Goes through the UI started by AppTestBase. The test opens the menu, moves to the cache row and
 * confirms it. It keeps the StrategyManager's strategies object before clearing and expects a
 * different object once the live page plays again, which shows that the data was reloaded.
 */
package com.quavinia.galaxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.quavinia.base.manager.StrategyManager;

import org.junit.Test;

/** Menu row 7 clears the caches and loads the data again, back to the live page. */
public class ClearCacheTest extends AppTestBase {

    @Test
    public void clearCacheReloadsTheData() {
        launchLive();
        // MENU plus seven DOWN presses reaches the 清除缓存 row.
        press("MENU", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
        assertTrue(screen(), app.texts().contains("清除缓存"));
        // Kept only for the identity comparison after the reload.
        Object strategies = StrategyManager.getInstance().getStrategies();
        press("OK");
        assertFalse(screen(), app.pages().contains("MenuFragment"));
        assertTrue(screen(), awaitText("1  新闻台", 30));
        assertTrue(screen(), app.pages().contains("LivePlayFragment"));
        assertTrue(StrategyManager.getInstance().isUsable());
        // assertNotSame compares references, so an equal but newly loaded object also passes.
        assertNotSame("the strategies are loaded again", strategies, StrategyManager.getInstance().getStrategies());
    }
}
