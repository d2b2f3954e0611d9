/*
 * The app's host on this machine (not a test): the device is Robolectric. It starts the backend
 * stand-in on 127.0.0.1, points the app's test switch at it, starts the real App and MainActivity,
 * presses the given remote keys one by one and after each prints what the screen shows (pages,
 * focused view, visible texts) and writes a PNG of the window under target/screens/.
 * Keys: OK UP DOWN LEFT RIGHT MENU BACK 0-9, WAIT (3 s) or WAITn (n s), OFFLINE / ONLINE (network).
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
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
        Session session = Session.start();
        session.show("START");
        String keys = System.getProperty("host.keys", "").trim();
        for (String key : keys.isEmpty() ? new String[0] : keys.split("\\s+")) {
            session.press(key);
            session.show(key);
        }
        session.finish();
    }

    /** One running app: the activity, the device's clock and network, the screen. */
    public static class Session {
        public final ActivityController<MainActivity> controller;
        public final MainActivity activity;
        private int shot;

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
            int code = keyCode(key);
            long now = SystemClock.uptimeMillis();
            deliver(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            deliver(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
            settle(1.5);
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
            System.out.println("   screen: " + png.getPath());
        }

        public void finish() {
            controller.pause().stop().destroy();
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
}
