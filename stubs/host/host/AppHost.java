/*
 * The app's host on this machine (not a test): the device is Robolectric. It starts the backend
 * stand-in on 127.0.0.1, points the app's test switch at it, starts the real App and MainActivity,
 * presses the given remote keys one by one and after each prints what the screen shows (pages,
 * focused view, visible texts) and writes a PNG of the window under target/screens/.
 * Keys: OK UP DOWN LEFT RIGHT MENU BACK 0-9, WAIT (3 s) or WAITn (n s), OFFLINE / ONLINE (network),
 * INSTALL:<package> (the installer puts that app on the device); before the others, PUSH:<channelId>
 * and PUSHOPEN:<channelId> (a push message, opened from its notification) as the push service hands
 * it in before the app starts.
 * The device lists the app's task while one of its activities is in front (ActivityManager), keeps
 * the zone of the TVs the app is made for (GMT+8), and has the TVBus plugin app installed: that
 * plugin answers the app's play requests with a stream of the backend stand-in for the channel id.
 */
package host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.quavinia.base.manager.PushManager;
import com.quavinia.galaxy.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) throws Exception {
        Backend backend = Backend.start(0);
        System.setProperty("apiurls.test.base", backend.getBaseUrl());
        System.setProperty("host.keys", String.join(" ", args));
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String keys = System.getProperty("host.keys", "").trim();
        List<String> pending = new ArrayList<>(Arrays.asList(keys.isEmpty() ? new String[0] : keys.split("\\s+")));
        while (!pending.isEmpty() && pending.get(0).startsWith("PUSH")) {
            String[] push = pending.remove(0).split(":");
            PushManager.onMessage(new PushManager.PushMessage(push[1], "", ""), push[0].equals("PUSHOPEN"));
        }
        Session session = Session.start();
        session.show("START");
        for (String key : pending) {
            session.press(key);
            session.show(key);
            if (session.activity.isDestroyed()) {
                System.out.println("== the app has closed");
                return;
            }
        }
        session.finish();
    }

    /** One running app: the activity, the device's clock and network, the screen. */
    public static class Session {
        /** The TVBus plugin app's package (PluginManager's primary plugin). */
        private static final String PLUGIN = "com.elinkway.tvlive2";
        public final ActivityController<MainActivity> controller;
        public final MainActivity activity;
        private int shot;
        private final Set<Intent> answered = Collections.newSetFromMap(new IdentityHashMap<>());

        private Session(ActivityController<MainActivity> controller) {
            this.controller = controller;
            this.activity = controller.get();
        }

        /** Launches the app as the launcher does and lets it load (pages, data, first play). */
        public static Session start() {
            Session session = launch();
            session.settle(8);
            return session;
        }

        /** Launches the app as the launcher does, without letting it run yet. */
        public static Session launch() {
            // The device decodes any stream it is given: prepared after 50 ms, 10 minutes long.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 50));
            // Its H.264 decoder (for ExoPlayer, through MediaCodec) takes any access unit and hands
            // back an output buffer for it; no pixels reach the screen.
            MediaFormat avc = new MediaFormat();
            avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
            baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder")
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline}).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                    .build());
            ShadowMediaCodec.addDecoder("host.avc.decoder", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
            // The system runs the download service the app binds to and hands back its binder.
            Context app = RuntimeEnvironment.getApplication();
            IBinder downloader = Robolectric.buildService(FileDownloadService.SeparateProcessService.class)
                    .create().get().onBind(new Intent());
            Shadows.shadowOf((Application) app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloader);
            // The TVs' zone; the app's task in the device's task list while one of its activities is in front.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            ((Application) app).registerActivityLifecycleCallbacks(new TaskList());
            // The TVBus plugin app is installed (PluginManager's primary plugin, version 1).
            install(PLUGIN, 1);
            // A TV that has been on for a while (its uptime clock starts at boot), no touch screen, keys only.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Session session = new Session(Robolectric.buildActivity(MainActivity.class, launch).setup());
            ((ShadowViewRootImpl) Shadow.extract(session.activity.getWindow().getDecorView().getViewRootImpl()))
                    .callWindowFocusChanged(true);
            return session;
        }

        /** Lets the device run for the given seconds: its clock and the app's threads together. */
        public void settle(double seconds) {
            for (int i = 0; i < seconds * 10; i++) {
                answerPlugin();
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        public void press(String key) {
            if (key.startsWith("WAIT")) {
                settle(key.length() > 4 ? Double.parseDouble(key.substring(4)) : 3);
                return;
            }
            if (key.equals("OFFLINE") || key.equals("ONLINE")) {
                setNetwork(key.equals("ONLINE"));
                settle(3);
                return;
            }
            if (key.startsWith("INSTALL:")) {
                install(key.substring(8), 1);
                settle(3);
                return;
            }
            int code = keyCode(key);
            long now = SystemClock.uptimeMillis();
            deliver(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            deliver(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
            settle(1.5);
            if (activity.isFinishing()) {
                finish();
            }
        }

        /**
         * The installer puts an app with a launcher activity on the device, and the system tells
         * the apps (ACTION_PACKAGE_ADDED).
         */
        public static void install(String packageName, int versionCode) {
            Context app = RuntimeEnvironment.getApplication();
            ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionCode = versionCode;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            pm.installPackage(info);
            ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        }

        /**
         * The plugin app: a play request (its service started with type 2 and a channel id) is
         * answered with the broadcast com.quavinia.action.playurl, the URL a backend stream named
         * after the channel id.
         */
        private void answerPlugin() {
            Application app = RuntimeEnvironment.getApplication();
            for (Intent request : Shadows.shadowOf(app).getAllStartedServices()) {
                if (request.getComponent() != null && request.getComponent().getPackageName().equals(PLUGIN)
                        && request.getIntExtra("type", 0) == 2 && answered.add(request)) {
                    String channelId = request.getStringExtra("channelId");
                    app.sendBroadcast(new Intent("com.quavinia.action.playurl").putExtra("type", 2).putExtra("channelId", channelId)
                            .putExtra("url", System.getProperty("apiurls.test.base") + "/stream/" + channelId + ".m3u8"));
                }
            }
        }

        /**
         * A key reaches the focused window through its ViewRootImpl, as the system delivers it; the
         * window manager gives the focus to the topmost focusable window (activity, dialog, popup).
         */
        private void deliver(KeyEvent event) {
            View target = null;
            for (View root : windows()) {
                ViewGroup.LayoutParams params = root.getLayoutParams();
                if (!(params instanceof WindowManager.LayoutParams)
                        || (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                    target = root;
                }
            }
            for (View root : windows()) {
                if (root != target && root.hasWindowFocus()) {
                    ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(false);
                }
            }
            if (!target.hasWindowFocus()) {
                ((ShadowViewRootImpl) Shadow.extract(target.getViewRootImpl())).callWindowFocusChanged(true);
            }
            target.getViewRootImpl().dispatchInputEvent(event);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        public static int keyCode(String key) {
            switch (key) {
                case "OK": return KeyEvent.KEYCODE_DPAD_CENTER;
                case "UP": return KeyEvent.KEYCODE_DPAD_UP;
                case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
                case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
                case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
                case "MENU": return KeyEvent.KEYCODE_MENU;
                case "BACK": return KeyEvent.KEYCODE_BACK;
                default:
                    if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
                        return KeyEvent.KEYCODE_0 + (key.charAt(0) - '0');
                    }
                    throw new IllegalArgumentException("unknown key " + key);
            }
        }

        /**
         * Network lost or back, as the device reports it: the broadcast stays sticky, so a receiver
         * registered later (an app started offline) gets it too.
         */
        public static void setNetwork(boolean connected) {
            Context app = RuntimeEnvironment.getApplication();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            Shadows.shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
            app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        /** Names of the pages (fragments) on screen. */
        public List<String> pages() {
            List<String> names = new ArrayList<>();
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    names.add(fragment.getClass().getSimpleName());
                }
            }
            return names;
        }

        /** The texts a person can read on screen, in drawing order. */
        public List<String> texts() {
            Set<String> texts = new LinkedHashSet<>();
            for (View root : windows()) {
                collectTexts(root, texts);
            }
            return new ArrayList<>(texts);
        }

        public String focus() {
            View view = null;
            for (View root : windows()) {
                View focused = root.findFocus();
                view = focused != null ? focused : view;
            }
            if (view == null) {
                return "- wf:" + activity.getWindow().getDecorView().hasWindowFocus();
            }
            String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "";
            Set<String> texts = new LinkedHashSet<>();
            collectTexts(view, texts);
            return view.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name) + " " + texts;
        }

        public void show(String step) throws Exception {
            File dir = new File("target/screens");
            dir.mkdirs();
            File png = new File(dir, String.format("%02d-%s.png", shot++, step));
            writePng(png);
            System.out.println("== " + step + "   pages: " + pages() + "   focus: " + focus());
            System.out.println("   texts: " + texts());
            ShadowApplication device = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
            for (Intent started = device.getNextStartedActivity(); started != null; started = device.getNextStartedActivity()) {
                System.out.println("   started: " + started);
            }
            System.out.println("   screen: " + png.getPath());
        }

        /** The system brings the activity down from whatever state it is in (nothing once destroyed). */
        public void finish() {
            controller.close();
        }

        private void writePng(File file) throws Exception {
            View decor = activity.getWindow().getDecorView();
            int width = Math.max(decor.getWidth(), 1);
            int height = Math.max(decor.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            for (View root : windows()) {
                int[] at = new int[2];
                root.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                root.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        /** The root views of every window on screen (activity, dialogs, popups, toasts). */
        @SuppressWarnings("unchecked")
        private List<View> windows() {
            List<View> roots = new ArrayList<>();
            try {
                Class<?> global = Class.forName("android.view.WindowManagerGlobal");
                Object instance = global.getMethod("getInstance").invoke(null);
                Field views = global.getDeclaredField("mViews");
                views.setAccessible(true);
                for (View view : (List<View>) views.get(instance)) {
                    if (view.isShown()) {
                        roots.add(view);
                    }
                }
            } catch (Exception e) {
                roots.add(activity.getWindow().getDecorView());
            }
            return roots;
        }

        private static void collectTexts(View view, Set<String> texts) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.toString().trim().length() > 0) {
                    texts.add(text.toString().trim().replace('\n', ' '));
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collectTexts(group.getChildAt(i), texts);
                }
            }
        }
    }

    /** The device's running tasks (ActivityManager.getRunningTasks): the app's while one of its activities is in front, else the home screen's. */
    private static class TaskList implements Application.ActivityLifecycleCallbacks {

        private static void top(ComponentName activity) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = activity;
            ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            Shadows.shadowOf(am).setTasks(Collections.singletonList(task));
        }

        @Override
        public void onActivityResumed(Activity activity) {
            top(activity.getComponentName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            top(new ComponentName("com.android.tv.launcher", "com.android.tv.launcher.Home"));
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
