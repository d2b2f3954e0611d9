package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavinia.base.event.LoadEvent;
import com.quavinia.galaxy.fragment.LivePlayFragment;
import com.quavinia.galaxy.fragment.LoadingFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import backend.Backend;

/**
 * A first start without an update offer shows the loading page with its progress while the
 * channel data and strategies load, then (no splash: LoadingFragment goes to the live page itself)
 * the live page playing the scheduled first channel (channel 2 here) rather than the list's first.
 * The loading page is read each time it takes a LoadEvent.
 */
public class LoadingTest extends AppTestBase {

    /** The backend's data with the update offer withdrawn and channel 2 as scheduled first channel. */
    @BeforeClass
    public static void backendWithoutUpdate() throws Exception {
        File dir = Files.createTempDirectory("backend-data").toFile();
        for (File file : new File("stubs/backend/data").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        JsonObject updates = read(new File(dir, "updates.json"));
        updates.getAsJsonObject("upgrade").addProperty("version", "1");
        write(new File(dir, "updates.json"), updates);
        JsonObject settings = read(new File(dir, "settings.json"));
        JsonObject first = settings.getAsJsonObject("firstchannel").getAsJsonArray("list").get(0).getAsJsonObject();
        first.addProperty("channel_id", "102");
        first.addProperty("channel_name", "体育台");
        write(new File(dir, "settings.json"), settings);
        backend.stop();
        System.setProperty("backend.data", dir.getPath());
        backend = Backend.start(0);
        System.setProperty("apiurls.test.base", backend.getBaseUrl());
        System.clearProperty("backend.data");
        // Each category file takes a moment, so the page shows each step before the data is complete.
        Backend.setFileDelay(300);
    }

    static JsonObject read(File file) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static void write(File file, JsonObject data) throws Exception {
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the loading page after it has taken each LoadEvent (lower priority: after the page). */
    public static class LoadingPageReader {
        final Set<String> seen = new LinkedHashSet<>();

        @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
        public void onLoad(LoadEvent event) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                Fragment page = activity.getFragmentManager().findFragmentByTag(LoadingFragment.class.getName());
                if (page != null && page.isVisible()) {
                    collect(page.getView(), seen);
                }
            }
        }

        private static void collect(View view, Set<String> texts) {
            if (view.isShown() && view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
    }

    @Test
    public void loadingPageShowsProgressThenLiveWithScheduledFirstChannel() {
        LoadingPageReader reader = new LoadingPageReader();
        EventBus.getDefault().register(reader);
        launch();
        EventBus.getDefault().unregister(reader);
        assertTrue(reader.seen.toString(), reader.seen.contains("频道数据加载中...") || reader.seen.contains("加载完成!"));
        assertTrue(reader.seen.toString(), reader.seen.stream().anyMatch(t -> t.matches("[1-9]\\d*%")));
        assertTrue(screen(), app.pages().contains("LivePlayFragment"));
        LivePlayFragment live = (LivePlayFragment) app.activity.getFragmentManager().findFragmentByTag(LivePlayFragment.class.getName());
        assertEquals(screen(), "体育台", live.getCurrentChannel().getName());
    }
}
