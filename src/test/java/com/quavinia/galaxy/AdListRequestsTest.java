/*
 * Each request is started against the test backend, awaited through ConfigRequestsTest.await until
 * its manager holds the expected version, then stopped, after which the manager is queried. The
 * three requests run one after another in a single method, against the shared manager singletons.
 */
package com.quavinia.galaxy;

import static com.quavinia.galaxy.ConfigRequestsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavinia.base.bean.ChannelSkipList;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.manager.ChannelSkipManager;
import com.quavinia.base.manager.ShieldManager;
import com.quavinia.base.manager.ShopAdManager;
import com.quavinia.galaxy.request.ChannelSkipRequest;
import com.quavinia.galaxy.request.ShieldListRequest;
import com.quavinia.galaxy.request.ShopADListRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad and list family against the backend stand-in, through the request classes as
 * RequestManager starts them: shop ads by channel, the channel-skip list (entries limited to other
 * regions left out by the stand-in) and the shield list.
 */
public class AdListRequestsTest extends AppTestBase {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static LiveChannel channel(String id) {
        LiveChannel channel = new LiveChannel();
        channel.setId(id);
        return channel;
    }

    @Test
    public void shopAdsSkipAndShieldListsReachTheirManagers() {
        ShopADListRequest shop = new ShopADListRequest(context());
        shop.start();
        // Waiting on the manager's version, not for a fixed time, ties the check to the list
        // having been stored.
        await("shop ads", () -> ShopAdManager.getInstance().getVersion() == 4);
        shop.stop();
        assertNotNull(ShopAdManager.getInstance().findChannelAd("301"));
        // Channel 101 must come back without a shop ad, so a list that matched every channel would
        // fail here.
        assertNull(ShopAdManager.getInstance().findChannelAd("101"));

        ChannelSkipRequest skip = new ChannelSkipRequest(context());
        // The skip request is driven by resume and pause, unlike start and stop on the other two.
        skip.resume();
        await("skip list", () -> ChannelSkipManager.getInstance().getVersion() == 3);
        skip.pause();
        ChannelSkipList.ChannelSkipData data = ChannelSkipManager.getInstance().findSkipData(channel("302"));
        assertNotNull(data);
        assertEquals("频道暂停播出", data.getName());
        // Channel 103 must have no entry in the delivered skip list.
        assertNull(ChannelSkipManager.getInstance().findSkipData(channel("103")));

        ShieldListRequest shield = new ShieldListRequest(context());
        shield.start();
        // The shield version is compared as a string, unlike the numeric versions above.
        await("shield list", () -> "2".equals(ShieldManager.getInstance().getShieldVersion()));
        shield.stop();
    }
}
