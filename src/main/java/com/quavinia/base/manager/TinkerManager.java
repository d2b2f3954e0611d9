/*
 * Gives static access to the Tinker hot-patch library. install sets it up once with the default
 * load and patch reporters, the default patch listener, TinkerService and UpgradePatch. setEnabled
 * turns patch retry on or off. setEnabled uses the ApplicationLike given to setApplicationLike,
 * not the one passed to install.
 */
package com.quavinia.base.manager;

import com.quavinia.base.TinkerService;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.UpgradePatchRetry;

public class TinkerManager {

    /**
     * Precondition: setApplicationLike must have run first, because the stored field is
     * dereferenced here.
     */
    public static void setEnabled(boolean enabled){
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(enabled);
    }

    private static ApplicationLike applicationLike;
    private static boolean installed = false;

    public static void setApplicationLike(ApplicationLike applicationLike){
        TinkerManager.applicationLike = applicationLike;
    }

    public static void install(ApplicationLike applicationLike)
    {
        // Later calls are logged and ignored. The flag is never cleared, so install runs at most
        // once per process.
        if(installed){
            TinkerLog.w("Tinker.TinkerManager","install tinker, but has installed, ignore");
            return;
        }
        TinkerInstaller.install(applicationLike,
                new DefaultLoadReporter(applicationLike.getApplication()),
                new DefaultPatchReporter(applicationLike.getApplication()),
                new DefaultPatchListener(applicationLike.getApplication()),
                TinkerService.class,
                new UpgradePatch());
        installed = true;
    }
}
