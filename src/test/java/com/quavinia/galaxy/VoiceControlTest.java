package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.quavinia.base.services.XunfeiService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The voice assistant (Xiri stand-in) drives XunfeiService; a channel number, a name, next
 * and previous become intents to MainActivity that play that channel, and the channel list is
 * handed to the assistant; "open" opens the app when it is behind.
 */
public class VoiceControlTest extends AppTestBase {

    private ServiceController<XunfeiService> service;

    @Test
    public void voiceCommandsPlayChannelsAndChannelListReachesAssistant() {
        launchLive();
        service = Robolectric.buildService(XunfeiService.class).create();

        service.withIntent(new Intent().putExtra("command", "sync")).startCommand(0, 1);
        List<String> handed = xiriLog("channel ");
        assertEquals(handed.toString(), 8, handed.size());
        assertTrue(handed.toString(), handed.contains("channel 3 电影台"));

        say(new Intent().putExtra("command", "number").putExtra("number", 3));
        assertTrue(screen(), awaitText("3  电影台", 5));

        say(new Intent().putExtra("command", "name").putExtra("name", "综艺台"));
        assertTrue(screen(), awaitText("4  综艺台", 5));

        say(new Intent().putExtra("command", "next"));
        assertTrue(screen(), awaitText("5  少儿台", 5));

        say(new Intent().putExtra("command", "prev"));
        assertTrue(screen(), awaitText("4  综艺台", 5));
        assertTrue(xiriLog("playing: ").toString(), xiriLog("playing: ").contains("playing: 综艺台"));

        // "open": with the app in front nothing is started; with the app behind, it is opened.
        ShadowApplication device = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
        service.withIntent(new Intent().putExtra("command", "open")).startCommand(0, 1);
        assertNull(device.getNextStartedActivity());
        app.controller.pause().stop();
        service.withIntent(new Intent().putExtra("command", "open")).startCommand(0, 1);
        assertEquals("com.dami.tv.APP_OPEN", device.getNextStartedActivity().getAction());
        service.destroy();
    }

    /** The assistant's command reaches the service; the intent it starts is delivered as the system does (singleTask). */
    private void say(Intent command) {
        service.withIntent(command).startCommand(0, 1);
        Intent started = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity intent for " + command.getExtras(), started);
        assertEquals("com.dami.tv", started.getPackage());
        app.controller.newIntent(started);
        app.settle(1);
    }

    private static List<String> xiriLog(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xiri")) {
            if (item.msg.startsWith(prefix)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }
}
