/*
 * Turns a click on a promoted app into a launch of that app, downloading and installing it first
 * when it is missing or older than a forced version. onSkipClick checks the installed version; if
 * the app is absent it reuses a finished file from DownloadManager, or else starts a download and
 * records the app under its URL in downloadingApps. Download callbacks go to onDownloadEvent,
 * which sends status to the dialog, exit fragment or progress view picked by the app's from code.
 * On completion the apps move into installingApps, keyed by package, and the installer runs. The
 * package-added broadcast then calls onApkInstalled, which launches the last queued app; release
 * stops all of this and drops the singleton.
 */
package com.quavinia.galaxy.hepler;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.IntentData;
import com.quavinia.base.bean.SkipApp;
import com.quavinia.base.manager.PluginManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.request.DownloadManager.DownloadInfo;
import com.quavinia.base.request.DownloadManager.DownloadListener;
import com.quavinia.base.util.ApkInstaller;
import com.quavinia.base.util.Logger;
import com.quavinia.galaxy.activity.MainActivity;
import com.quavinia.galaxy.dialog.BootDialog;
import com.quavinia.galaxy.fragment.ExitFragment;
import com.quavinia.galaxy.widget.CircleProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the DownloadListener for every download it starts, so progress for those URLs arrives
 * through onDownloadStatus.
 */
public class SkipAppManager implements DownloadListener {

    /**
     * Application context from BaseApplication rather than an activity, so the singleton can
     * outlive screens; every startActivity call made through it therefore sets
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    private static SkipAppManager instance;

    /**
     * Set only by release. The download, install and launch paths check it, so callbacks from
     * downloads or broadcasts that arrive after release do nothing.
     */
    private boolean released = false;


    /**
     * The UI updated depends on the from code: from 1 uses the dialog, 3 and 4 the fragment, 2 and
     * 5 the progress view. Any of them may be null, and each use is guarded.
     */
    private BootDialog dialog;
    private ExitFragment fragment;
    private CircleProgressView progressView;

    /**
     * Used only to create the dialog lazily in onSkipClick.
     */
    private MainActivity activity;

    /**
     * 下载的app
     * key：apk下载链接
     * value: 应用对象
     */
    private HashMap<String, List<SkipApp>> downloadingApps = new HashMap<>();

    /**
     * 安装的app
     * key: 包名
     * value:应用对象
     */
    private HashMap<String, List<SkipApp>> installingApps = new HashMap<>();


    /**
     * 系统安装完应用的广播，交给onApkInstalled
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The scheme-specific part of a package: URI is the bare package name, which matches
            // the keys of installingApps.
            onApkInstalled(intent.getData().getSchemeSpecificPart());
        }
    };


    /**
     * Registers the receiver once for the life of the instance. The package data scheme is
     * required, because ACTION_PACKAGE_ADDED broadcasts carry package data and a filter without a
     * data scheme would not match them.
     */
    private SkipAppManager() {
        this.context = BaseApplication.getContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    /**
     * Creates the shared instance lazily. release sets it back to null, so the next call builds a
     * fresh manager and registers a new receiver.
     */
    public static SkipAppManager getInstance() {
        if (instance == null) {
            synchronized (SkipAppManager.class) {
                if (instance == null) {
                    instance = new SkipAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * The setters only store references; release clears the dialog, fragment and progress view but
     * not the activity.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void setFragment(ExitFragment fragment) {
        this.fragment = fragment;
    }

    public void setProgressView(CircleProgressView progressView){
        this.progressView = progressView;
    }


    /**
     * 处理应用跳转
     */
    public void onSkipClick(int from, SkipApp skipApp) {

        if (skipApp == null) {
            return;
        }

        // from is stored on the app object so that later download and install callbacks know which
        // UI to update and which source to report.
        skipApp.setFrom(from);

        // Installed and new enough: launch at once without touching the download flow.
        if (isAppInstalled(skipApp)) {
            performSkipAction(skipApp);
            return;
        }

        // The dialog is created once and reused; without an activity it stays null, and from 1
        // clicks download with no dialog shown.
        if (dialog == null && activity != null) {
            dialog = activity.createBootDialog();
        }

        downloadApp(skipApp);
    }

    /**
     * 根据类型参数:跳转到指定页面
     */
    private void performSkipAction(SkipApp skipApp) {
        Logger.info("SkipAppManager", "skipAppAction:" + skipApp + " isRelease:" + released);
        // Also reached from onApkInstalled, where the last queued app may be null, so both guards
        // are needed.
        if (released) {
            return;
        }
        if (skipApp == null) {
            return;
        }
        UMHelper.reportAppJump(skipApp.getFrom(), skipApp.getAppName(), skipApp.getPkgName());

        // Stops a missing target activity from crashing the caller. launchApp and the two static
        // helpers catch their own exceptions, so this mainly covers the inline intents built in
        // launchSkipApp.
        try {
            launchSkipApp(skipApp);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks a launch style per package. Six packages have hard-coded intent formats for type 2,
     * and every other package uses a full intent URI taken from the data list. In each branch,
     * type 3 opens the app's own uri and any other type just opens its launcher activity.
     */
    public void launchSkipApp(final SkipApp skipApp) {
        if (skipApp == null) {
            return;
        }

        //腾讯视频
        if ("com.ktcp.tvvideo".equals(skipApp.getPkgName())) {

            if (skipApp.getType() == 2) {//type 为2 表示跳intent
                Intent intent = new Intent();
                // The id is concatenated as-is; getIntentDataValue returns an empty string when
                // the key is absent, which gives an empty cover_id.
                intent.setData(Uri.parse("tenvideo2://?action=1&cover_id=" + getIntentDataValue(skipApp.getIntentDataList(), "cover_id")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (skipApp.getType() == 3) {//type 为3 表示跳Uri
                startViewUri(context, skipApp.getPkgName(), skipApp.getUri());

            } else {
                launchApp(context, skipApp.getPkgName());
            }

        } else if ("com.cibn.tv".equals(skipApp.getPkgName())) {

            if (skipApp.getType() == 2) {//type 为2 表示跳intent
                Intent intent = new Intent();
                // The from parameter carries this app's own package name.
                intent.setData(Uri.parse("ykott://tv/detail?url=tv/v3/show/detail?id=" + getIntentDataValue(skipApp.getIntentDataList(), "id") + "&fullback=false&isBackYingHome=true&from=" + context.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (skipApp.getType() == 3) {//type 为3 表示跳Uri
                startViewUri(context, skipApp.getPkgName(), skipApp.getUri());
            } else {
                launchApp(context, skipApp.getPkgName());
            }

        } else if ("com.qiyivideo.bsw".equals(skipApp.getPkgName())) {
            if (skipApp.getType() == 2) {//type 为2 表示跳intent
                Intent intent = new Intent("com.qiyivideo.bsw.action.ACTION_DETAIL");
                Uri.Builder builder = new Uri.Builder()
                        .scheme("gala")
                        .authority("page");
                builder.appendQueryParameter("playType", "recommend")
                        .appendQueryParameter("history", "-1")
                        .appendQueryParameter("customer", "examplevendor");
                // These casts require the three entries to be string-typed, since
                // getIntentDataValue returns Integer or Boolean for int or boolean types.
                builder.appendQueryParameter("videoId", (String) getIntentDataValue(skipApp.getIntentDataList(), "videoId"))
                        .appendQueryParameter("episodeId", (String) getIntentDataValue(skipApp.getIntentDataList(), "episodeId"))
                        .appendQueryParameter("chnId", (String) getIntentDataValue(skipApp.getIntentDataList(), "chnId"));
                intent.setData(builder.build());
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else if (skipApp.getType() == 3) {//type 为3 表示跳Uri
                startViewUri(context, skipApp.getPkgName(), skipApp.getUri());
            } else {
                launchApp(context, skipApp.getPkgName());
            }
        } else if ("com.dangbeimarket".equals(skipApp.getPkgName())) {

            if (skipApp.getType() == 2) {//type 为2 表示跳intent

                Intent intent = new Intent();
                // The id is appended to a fixed detail URL sent as the detail_url extra, and
                // setPackage keeps the action from resolving to any other app.
                String url = "http://down.znds.com/dbapinew/view.php?id=" + getIntentDataValue(skipApp.getIntentDataList(), "id");
                intent.setAction("com.dangbeimarket.action.act.detail");
                intent.putExtra("detail_url", url);
                intent.setPackage("com.dangbeimarket");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (skipApp.getType() == 3) {//type 为3 表示跳Uri
                startViewUri(context, skipApp.getPkgName(), skipApp.getUri());
            } else {
                launchApp(context, skipApp.getPkgName());
            }

        } else if ("com.tv.kuaisou".equals(skipApp.getPkgName())) {

            if (skipApp.getType() == 2) {//type 为2 表示跳intent

                Intent intent = new Intent("com.tv.kuaisou.action.DetailActivity");
                intent.setPackage("com.tv.kuaisou");
                intent.putExtra("id", (String) getIntentDataValue(skipApp.getIntentDataList(), "id"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (skipApp.getType() == 3) {//type 为3 表示跳Uri
                startViewUri(context, skipApp.getPkgName(), skipApp.getUri());
            } else {
                launchApp(context, skipApp.getPkgName());
            }

        } else if ("com.onbest.tvshop".equals(skipApp.getPkgName())) {

            if (skipApp.getType() == 2) {//type 为2 表示跳intent
                // All six extras are read as strings; a missing key becomes an empty string, not
                // null.
                Intent intent = new Intent("com.onbest.tvshop.TVSHOP_PAGE");
                intent.setPackage("com.onbest.tvshop");
                intent.putExtra("type", (String) getIntentDataValue(skipApp.getIntentDataList(), "type"));
                intent.putExtra("clazzId", (String) getIntentDataValue(skipApp.getIntentDataList(), "clazzId"));
                intent.putExtra("goodId", (String) getIntentDataValue(skipApp.getIntentDataList(), "goodId"));
                intent.putExtra("time", (String) getIntentDataValue(skipApp.getIntentDataList(), "time"));
                intent.putExtra("child_clazzId", (String) getIntentDataValue(skipApp.getIntentDataList(), "child_clazzId"));
                intent.putExtra("channelId", (String) getIntentDataValue(skipApp.getIntentDataList(), "channelId"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (skipApp.getType() == 3) {//type 为3 表示跳Uri
                startViewUri(context, skipApp.getPkgName(), skipApp.getUri());
            } else {
                launchApp(context, skipApp.getPkgName());
            }

        } else {
            //如果type(类型) == 3则跳Uri
            if (skipApp.getType() == 3) {
                startViewUri(context, skipApp.getPkgName(), skipApp.getUri());
            } else if (skipApp.getType() == 2) {
                //如果type(类型) == 2 则跳intent
                Log.i("test_intent", "跳转参数：" + getIntentDataValue(skipApp.getIntentDataList(), "intent"));
                // The intent entry holds a whole intent URI string; startIntentUri parses it and
                // pins it to this package.
                startIntentUri(context, skipApp.getPkgName(), (String) getIntentDataValue(skipApp.getIntentDataList(), "intent"));

            } else {
                launchApp(context, skipApp.getPkgName());
            }
        }

    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher activity. The
     * NullPointerException that follows lands in the catch, so false means not launched, for any
     * reason.
     */
    public static boolean launchApp(Context mContext, String packageName) {
        try {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 启动三方应用 module类型为3的时候
     */
    public static void startViewUri(Context context, String packageName, String uri) {
        // Sets only data and package, with no action, and logs and ignores any failure to start.
        Intent intent;
        try {
            intent = new Intent();
            intent.setData(Uri.parse(uri));
            intent.setPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动三方应用 module类型为2的时候
     */
    public static void startIntentUri(Context context, String packageName, String uri) {
        Intent intent;
        try {
            // Flags 0 reads the string in the standard intent: URI form into a full Intent.
            intent = Intent.parseUri(uri, 0);
            // Clearing the selector, dropping a component from another package and then setting
            // the package keeps the launch inside the declared app, whatever the URI named.
            // Example: a URI naming component other.pkg/.Main for package a.b loses that component
            // and resolves only inside a.b.
            intent.setSelector(null);
            ComponentName component = intent.getComponent();
            if (component != null && !component.getPackageName().equals(packageName)) {
                intent.setComponent(null);
            }
            intent.setPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value of the first matching entry that has a non-empty key, type and value,
     * converted by its type: int to Integer, boolean to Boolean, anything else the raw string. If
     * nothing matches it returns an empty string. Example: key id, type int, value 42 gives
     * Integer 42; value yes with type boolean gives false; value abc with type int throws
     * NumberFormatException.
     */
    public Object getIntentDataValue(List<IntentData> intentDataList, String key) {
        if (intentDataList == null || intentDataList.isEmpty() || TextUtils.isEmpty(key)) {
            return "";
        }
        for (IntentData intentData : intentDataList) {
            if (intentData == null || TextUtils.isEmpty(intentData.getKey()) || TextUtils.isEmpty(intentData.getType())
                    || TextUtils.isEmpty(intentData.getValue())) {
                continue;
            }
            if (!intentData.getKey().equals(key)) {
                continue;
            }
            if ("int".equals(intentData.getType())) {

                return Integer.valueOf(intentData.getValue());

            } else if ("boolean".equals(intentData.getType())) {

                return Boolean.valueOf(intentData.getValue());

            } else {

                return intentData.getValue();
            }
        }
        return "";
    }

    private void downloadApp(SkipApp app) {
        if (released) {
            return;
        }
        // Only apps with a download URL can be fetched; any other missing app is neither
        // downloaded nor launched.
        if (app == null || TextUtils.isEmpty(app.getDownloadUrl())) {
            return;
        }

        //判断是否下载过，下载过直接进行安装跳转
        String filePath = DownloadManager.getInstance().getCompletedFile(app.getDownloadUrl(), app.getMd5());
        Logger.info("SkipAppManager", "downloadApp:" + app.toString() + "  filePath:" + filePath);

        // A completed file for this URL and md5 skips the download and goes straight to install as
        // a one-app list, so no download UI is shown.
        if (!TextUtils.isEmpty(filePath)) {
            List<SkipApp> list = new ArrayList<>();
            list.add(app);
            installApp(list);
            return;
        }

        //开启下载
        DownloadManager.getInstance().download(app.getDownloadUrl(), this);
        // Repeated clicks on the same URL add to one list, and every app in that list is notified
        // and installed together when the download ends.
        addDownloading(app.getDownloadUrl(), app);
    }

    @Override
    public void onDownloadStatus(DownloadInfo downloadInfo) {
        if (released) {
            return;
        }
        onDownloadEvent(downloadInfo);
    }

    /**
     * Creates the list for a new URL on first use, then shows the start in the UI picked by from:
     * from 1 shows the dialog if it is hidden, from 3 or 4 updates the fragment only while it is
     * visible, from 2 or 5 starts the progress view.
     */
    private void addDownloading(String url, SkipApp app) {
        List<SkipApp> downloadings;
        if (downloadingApps.containsKey(url)) {
            downloadings = downloadingApps.get(url);
        } else {
            downloadings = new ArrayList<>();
            downloadingApps.put(url, downloadings);
        }
        downloadings.add(app);


        if (app != null && app.getFrom() == 1 && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

        if (app != null && (app.getFrom() == 3 || app.getFrom() == 4) && fragment != null && fragment.isVisible()) {
            fragment.updateLiveMod(app.getFrom(), app);
        }

        if (app != null && (app.getFrom() == 5 || app.getFrom() == 2) && progressView != null) {
            progressView.onDownloadStart(app);
        }
    }

    private List<SkipApp> getDownloading(String url) {
        return downloadingApps.get(url);
    }

    private List<SkipApp> removeDownloading(String url) {
        return downloadingApps.remove(url);
    }

    /**
     * 安装应用
     */
    private void installApp(List<SkipApp> apps) {
        if (released) {
            return;
        }
        if (apps == null || apps.isEmpty()) {
            return;
        }

        Logger.info("SkipAppManager", "installApp:" + apps);


        // The first app supplies the URL, md5 and package. The whole list is stored under that
        // package so onApkInstalled can launch the last one.
        SkipApp app = apps.get(0);
        if (app == null) {
            return;
        }

        String url = app.getDownloadUrl();
        // isSkip only records whether an install for this package was already pending; it is
        // logged, and the new list replaces the old one.
        boolean isSkip = installingApps.containsKey(app.getPkgName());
        installingApps.put(app.getPkgName(), apps);
        Logger.info("SkipAppManager", "isSkip:" + isSkip);

        //安装
        String filePath = DownloadManager.getInstance().getCompletedFile(url, app.getMd5());
        ApkInstaller.install(context, new File(filePath));


    }

    /**
     * Returns 0 when the package is not installed, and isAppInstalled treats 0 as missing.
     */
    private int getVersionCode(String packageName) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = pm.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 判断APP是否安装
     */
    public boolean isAppInstalled(SkipApp skipApp) {
        if (skipApp == null || TextUtils.isEmpty(skipApp.getPkgName())) {
            return false;
        }
        int versionCode = getVersionCode(skipApp.getPkgName());
        if (versionCode == 0) {
            return false;
        }
        if (skipApp.isForce() && versionCode < skipApp.getVersionCode()) {
            return false;
        }

        return true;
    }

    /**
     * Order per status: on complete the URL is removed before notifying and installing, on error
     * after notifying, and pending or downloading only notify. Any other status is ignored. The
     * list is read before removal, so every branch still has it.
     */
    private void onDownloadEvent(DownloadInfo downloadInfo) {
        if (released) {
            return;
        }
        if (downloadInfo == null || TextUtils.isEmpty(downloadInfo.getUrl())) {
            return;
        }

        Logger.info("SkipAppManager", "downloadEvent:" + downloadInfo.toString());


        String url = downloadInfo.getUrl();
        List<SkipApp> apps = getDownloading(url);

        if (DownloadInfo.STATUS_COMPLETE == downloadInfo.getStatus()) {
            removeDownloading(url);
            notifyDownloadStatus(downloadInfo, apps);
            installApp(apps);
        } else if (DownloadInfo.STATUS_ERROR == downloadInfo.getStatus()) {
            notifyDownloadStatus(downloadInfo, apps);
            removeDownloading(url);
        } else if (downloadInfo.getStatus() == DownloadInfo.STATUS_PENDING) {
            notifyDownloadStatus(downloadInfo, apps);
        } else if (DownloadInfo.STATUS_DOWNLOADING == downloadInfo.getStatus()) {
            notifyDownloadStatus(downloadInfo, apps);

        }
    }

    /**
     * Each app in the list is handled on its own, so clicks on the same URL from different screens
     * update each of those screens. Completion and error are also reported to UMHelper per app;
     * pending and progress are not.
     */
    private void notifyDownloadStatus(DownloadInfo downloadInfo, List<SkipApp> apps) {
        if (downloadInfo == null || apps == null || apps.isEmpty()) {
            return;
        }
        for (SkipApp app : apps) {
            if (app == null) {
                continue;
            }

            if (downloadInfo.getStatus() == DownloadInfo.STATUS_COMPLETE) {
                UMHelper.reportAppDownload(app.getFrom(), true, app.getAppName(), app.getPkgName());

                if (app.getFrom() == 1) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.onDownloadResult(true, app);
                    }
                }

                if (app.getFrom() == 3 || app.getFrom() == 4) {
                    if (fragment != null && fragment.isVisible()) {
                        fragment.updateLiveState(app.getFrom(), true, app);
                    }
                }

                if (app.getFrom() == 5 || app.getFrom() == 2) {
                    if (progressView != null) {
                        progressView.onDownloadResult(true, app);
                    }
                }

            } else if (downloadInfo.getStatus() == DownloadInfo.STATUS_ERROR) {
                UMHelper.reportAppDownload(app.getFrom(), false, app.getAppName(), app.getPkgName());

                if (app.getFrom() == 1 && dialog != null && dialog.isShowing()) {
                    dialog.onDownloadResult(false, app);
                }

                if (app.getFrom() == 3 || app.getFrom() == 4) {
                    if (fragment != null && fragment.isVisible()) {
                        fragment.updateLiveState(app.getFrom(), false, app);
                    }
                }

                if (app.getFrom() == 5 || app.getFrom() == 2) {
                    if (progressView != null) {
                        progressView.onDownloadResult(false, app);
                    }
                }

            } else if (downloadInfo.getStatus() == DownloadInfo.STATUS_PENDING) {

                if (app.getFrom() == 1 && dialog != null && dialog.isShowing()) {
                    dialog.showDownloadWait(app);
                }

                if (app.getFrom() == 3 || app.getFrom() == 4) {
                    if (fragment != null && fragment.isVisible()) {
                        fragment.updateLiveItem(app.getFrom(), app);
                    }
                }

                if (app.getFrom() == 5 || app.getFrom() == 2) {
                    if (progressView != null) {
                        progressView.showDownloadWait(app);
                    }
                }

            } else if (downloadInfo.getStatus() == DownloadInfo.STATUS_DOWNLOADING) {

                if (app.getFrom() == 1 && dialog != null && dialog.isShowing()) {
                    dialog.updateProgress(downloadInfo.getProgress(), downloadInfo.getTotal(), app);
                }

                if (app.getFrom() == 3 || app.getFrom() == 4) {
                    if (fragment != null && fragment.isVisible()) {
                        fragment.updateLiveRange(app.getFrom(), downloadInfo.getProgress(), downloadInfo.getTotal(), app);
                    }
                }

                if (app.getFrom() == 5 || app.getFrom() == 2) {
                    if (progressView != null) {
                        progressView.updateProgress(downloadInfo.getProgress(), downloadInfo.getTotal(), app);
                    }
                }
            }
        }
    }


    public void onApkInstalled(String packageName) {

        Logger.info("SkipAppManager", "isRelease:" + released + " containsKey:" + installingApps.containsKey(packageName));

        if (released) {
            return;
        }
        // Ignores installs of packages this manager did not start, so only its own queued apps are
        // launched.
        if (!installingApps.containsKey(packageName)) {
            return;
        }


        Logger.info("SkipAppManager", "apkInstallEvent:" + packageName);

        //插件启动
        PluginManager.getInstance().launchInstalledPlugin(packageName);

        // Removing the entry makes a second broadcast for the same package do nothing.
        List<SkipApp> apps = installingApps.remove(packageName);
        if (apps == null || apps.isEmpty()) {
            return;
        }

        // Only the last queued app is reported and launched; earlier clicks for the same package
        // are dropped.
        SkipApp lastApp = apps.get(apps.size() - 1);
        if (lastApp != null) {
            UMHelper.reportAppInstall(lastApp.getFrom(), true, lastApp.getAppName(), lastApp.getPkgName());
        }

        performSkipAction(lastApp);
    }

    /**
     * Clears all state and nulls the singleton so getInstance builds a fresh manager. Downloads
     * still running call back into this old instance, where the released flag makes them do
     * nothing.
     */
    public void release() {
        Logger.info("SkipAppManager", "release");
        released = true;
        context.unregisterReceiver(packageReceiver);
        dialog = null;
        fragment = null;
        progressView = null;

        downloadingApps.clear();
        installingApps.clear();

        instance = null;
    }

}
