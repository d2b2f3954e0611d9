package com.quavinia.galaxy;

import static com.quavinia.galaxy.ConfigRequestsTest.await;
import static org.junit.Assert.assertEquals;

import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.hepler.EpgCache;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The guide family against the backend stand-in, as EpgCache asks for it: by channel
 * (ChannelEpgRequest, the day's list kept in the cache) and by class (ClazzEpgRequest, the current
 * programme of a channel of that class).
 */
public class GuideRequestsTest extends AppTestBase {

    @Test
    public void channelGuideOfTheDayIsCachedWithStartIndexes() {
        EpgCache cache = EpgCache.getInstance();
        String today = TimeUtil.getDate();
        cache.fetchEpgWithCache(false, "1", "101", today, (id, list) -> { });
        await("channel guide", () -> cache.hasCachedEpg(false, "101", today));
        List<LiveEpg> guide = cache.getCachedEpgList(false, "101", today);
        // Channel 101: hourly programmes over the whole day.
        assertEquals(24, guide.size());
        assertEquals("01:00:00", guide.get(1).getStartTimeWithSeconds());
        assertEquals(3600, guide.get(1).getStartTimeIndex());
        assertEquals(82800, guide.get(23).getStartTimeIndex());
    }

    @Test
    public void classGuideGivesTheCurrentProgrammeOfItsChannel() {
        EpgCache cache = EpgCache.getInstance();
        String today = TimeUtil.getDate();
        AtomicReference<List<LiveEpg>> current = new AtomicReference<>();
        // Class 2 holds channel 202 only through its sub-category 22 (half-hour programmes).
        cache.fetchClazzEpg("2", "202", today, (id, list) -> current.set(list));
        await("class guide", () -> {
            cache.fetchClazzEpg("2", "202", today, (id, list) -> current.set(list));
            return current.get() != null && !current.get().isEmpty();
        });
        LiveEpg now = current.get().get(0);
        long secondOfDay = TimeUtil.getSecondOfDay();
        assertEquals(secondOfDay / 1800 * 1800, now.getStartTimeIndex());
    }
}
