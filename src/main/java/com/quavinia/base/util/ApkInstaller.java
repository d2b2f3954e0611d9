package com.quavinia.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Opens the system installer for a downloaded APK. From Android 7 the file is handed over
 * through the FileProvider "<package>.fileprovider" that the manifest declares.
 */
public class ApkInstaller {

    public static boolean install(Context context, File apk) {
        if (context == null || apk == null || !apk.exists()) {
            Logger.info("ApkInstaller", "no apk: " + apk);
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // The installer runs in another process and must be able to read the file.
                FileUtils.makeFileWorldReadable(apk);
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.info("ApkInstaller", "install failed: " + e);
        }
        return false;
    }
}
