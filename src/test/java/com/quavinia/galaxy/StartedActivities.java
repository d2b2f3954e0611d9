package com.quavinia.galaxy;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.Predicate;

import host.AppHost;

/** The activities the app started (the installer, another app), as the device records them. */
final class StartedActivities {

    static final String APK = "application/vnd.android.package-archive";

    private StartedActivities() {
    }

    /** The next started activity that matches, letting the app run for at most the given seconds; null if none. */
    static Intent await(AppHost.Session app, Predicate<Intent> match, double seconds) {
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (double waited = 0; ; waited += 0.5) {
            for (Intent intent = shadow.getNextStartedActivity(); intent != null; intent = shadow.getNextStartedActivity()) {
                if (match.test(intent)) {
                    return intent;
                }
            }
            if (waited >= seconds) {
                return null;
            }
            app.settle(0.5);
        }
    }

    /** The system installer opened on an APK. */
    static boolean isInstaller(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction()) && APK.equals(intent.getType()) && intent.getData() != null;
    }
}
