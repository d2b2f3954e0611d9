package com.quavinia.galaxy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;

import androidx.test.platform.app.InstrumentationRegistry;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.quavinia.galaxy.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.lang.reflect.Constructor;

import host.AppHost;

/**
 * Starts the app on the host as AppHost.Session.start does, but hands the session back at once
 * (without letting the app run), so a test can watch the first pages appear, or take the device
 * offline before the launch.
 */
final class HostStart {

    private HostStart() {
    }

    /**
     * Takes the device's network away before the app starts. The system keeps its last
     * connectivity broadcast sticky, so a receiver registered later gets it at once.
     */
    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static AppHost.Session start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 50));
        Context app = RuntimeEnvironment.getApplication();
        IBinder downloader = Robolectric.buildService(FileDownloadService.SeparateProcessService.class)
                .create().get().onBind(new Intent());
        Shadows.shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloader);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Constructor<AppHost.Session> session = AppHost.Session.class.getDeclaredConstructor(ActivityController.class);
        session.setAccessible(true);
        AppHost.Session started = session.newInstance(controller);
        ((ShadowViewRootImpl) Shadow.extract(started.activity.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        return started;
    }
}
