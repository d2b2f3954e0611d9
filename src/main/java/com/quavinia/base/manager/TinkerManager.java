package com.quavinia.base.manager;

import com.quavinia.base.TinkerService;
import com.tencent.tinker.entry.ApplicationLike;

public class TinkerManager {

    /**
     * setApplicationLike must have been called first. Until then applicationLike is null.
     */
    public static void setEnabled(boolean enabled){
        c.e.a.d.f.c_2.a(applicationLike.getApplication()).a(enabled);
    }

    private static ApplicationLike applicationLike;
    private static boolean installed = false;

    public static void setApplicationLike(ApplicationLike applicationLike){
        TinkerManager.applicationLike = applicationLike;
    }

    /**
     * Runs once per process, and later calls only log. installed is set only after the install
     * call returns, so a call that throws can be repeated.
     */
    public static void install(ApplicationLike applicationLike)
    {
        if(installed){
            c.e.a.d.f.a.c("Tinker.TinkerManager","install tinker, but has installed, ignore");
            return;
        }
        c.e.a.d.e.b_2.a(applicationLike,
                new c.e.a.d.d.a(applicationLike.getApplication()),
                new c.e.a.d.d.b_2(applicationLike.getApplication()),
                new c.e.a.d.b.a(applicationLike.getApplication()),
                TinkerService.class,
                new c.e.a.d.c.g());
        installed = true;
    }
}
