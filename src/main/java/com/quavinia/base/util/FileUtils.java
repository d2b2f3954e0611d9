/*
 * Locates and prepares app storage paths and performs small file reads, writes and checks. The
 * directory getters build a data or download folder under the internal cache, the internal files
 * directory or the external storage root, creating it on demand. The *FilePath helpers append
 * Md5Util.md5 of a name, so a given name always maps to the same file. A null Context yields "" or
 * null instead of an exception, and the read, write, create and chmod helpers print I/O failures
 * and return.
 */
package com.quavinia.base.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    public static String getCacheDirPath(Context context) {
        if (context == null) {
            return "";
        }

        return context.getCacheDir().getAbsolutePath();
    }


    /**
     * Creates cache/data with a single mkdir, which works because the cache directory itself
     * exists. The mkdir result is not checked, so the File is returned whether or not creation
     * succeeded.
     */
    public static File getCacheDataDir(Context context) {
        if (context == null) {
            return null;
        }

        String strCachePath = context.getCacheDir().getAbsolutePath() + File.separator + "data";
        File cachePath = new File(strCachePath);

        if (cachePath.exists() == false || cachePath.isDirectory() == false) {
            cachePath.mkdir();
        }

        return cachePath;
    }

    /**
     * Same directory as getCacheDataDir, returned as an absolute path string.
     */
    public static String getCacheDataDirPath(Context context) {
        if (context == null) {
            return "";
        }

        String strCachePath = context.getCacheDir().getAbsolutePath() + File.separator + "data";
        File cachePath = new File(strCachePath);

        if (cachePath.exists() == false || cachePath.isDirectory() == false) {
            cachePath.mkdir();
        }

        return cachePath.getAbsolutePath();
    }

    public static File getOrCreateCacheDataDir(Context context) {
        if (context == null) {
            return null;
        }

        String strCachePath = context.getCacheDir().getAbsolutePath() + File.separator + "data";
        File cachePath = new File(strCachePath);

        if (cachePath.exists() == false || cachePath.isDirectory() == false) {
            cachePath.mkdir();
        }

        return cachePath;
    }


    /**
     * Like getCacheDataDirPath, but under the internal files directory, which the system does not
     * clear the way it may clear the cache.
     */
    public static String getFilesDataDirPath(Context context) {
        if (context == null) {
            return "";
        }

        String strCachePath = context.getFilesDir().getAbsolutePath() + File.separator + "data";
        File cachePath = new File(strCachePath);

        if (cachePath.exists() == false || cachePath.isDirectory() == false) {
            cachePath.mkdir();
        }

        return cachePath.getAbsolutePath();
    }

    /**
     * Returns the external storage root plus the package name, creating every missing level with
     * mkdirs, or "" when external storage is not mounted.
     */
    public static String getExternalAppDirPath(Context context){
        if (context == null) {
            return "";
        }

        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            File sdCardDir = android.os.Environment.getExternalStorageDirectory();
            File file = new File(sdCardDir, context.getPackageName());
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
            return file.getAbsolutePath();
        }else {
            return "";
        }

    }

    /**
     * Prefers the external app directory and falls back to the internal cache, then adds a
     * download subfolder. It returns "" if that folder cannot be made; otherwise it sets mode 755
     * on the folder.
     */
    public static String getDownloadDirPath(Context context) {
        if (context == null) {
            return "";
        }

        String cachePathDir = getExternalAppDirPath(context);

        if (TextUtils.isEmpty(cachePathDir)){
            cachePathDir = getCacheDirPath(context);
        }

        String strCachePath = cachePathDir  + File.separator + "download";
        boolean dirReady = ensureDirectory(strCachePath);
        Log.i("test_path","" + strCachePath);
        if (dirReady == false) {
            return "";
        }

        File cachePath = new File(strCachePath);
        makeFileWorldReadable(cachePath);

        return strCachePath;
    }

    /**
     * mkdir creates only the last level, so the parent must already exist. A path that already
     * exists as a regular file returns false.
     */
    public static boolean ensureDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File dir = new File(path);

        if (dir.exists() == true && dir.isDirectory() == true) {
            return (dir.exists() == true && dir.isDirectory() == true);
        }

        return dir.mkdir();
    }

    /**
     * Returns true at once if a regular file is already there; otherwise createNewFile decides. A
     * missing parent directory, or a directory at the path, gives false.
     */
    public static boolean ensureFileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        boolean result = true;

        File file = new File(path);

        if (file.exists() == true && file.isFile() == true) {
            return true;
        }

        try{
            result = file.createNewFile();
        } catch (Exception e){
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * An empty md5 accepts any existing non-directory file. Otherwise Md5Util.fileMd5 of the file
     * must equal md5 ignoring case, so upper- and lower-case hex both match.
     */
    public static boolean isFileChecksumMatch(String path, String md5) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);

        if (file.exists() && file.isDirectory() == false) {
            if (TextUtils.isEmpty(md5)) {
                return true;
            }

            String fileMd5 = Md5Util.fileMd5(file);
            if (fileMd5.equalsIgnoreCase(md5)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty path counts as already deleted. Otherwise the result is File.delete, which is false
     * for a missing file or a non-empty directory.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }

        File file = new File(path);
        return file.delete();
    }

    public static String getFilesDataFilePath(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String mdName = Md5Util.md5(name);
        return getFilesDataDirPath(context) + File.separator + mdName;
    }

    public static String getCacheDataFilePath(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String mdName = Md5Util.md5(name);
        return getCacheDataDirPath(context) + File.separator + mdName;
    }

    /**
     * Calls getDownloadDirPath each time, so the directory check and the chmod run on every call.
     */
    public static String getDownloadFilePath(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String mdName = Md5Util.md5(name);
        return getDownloadDirPath(context) + File.separator + mdName;
    }

    /**
     * Runtime.exec starts chmod without waiting for it or reading its exit code, so the mode may
     * not yet be applied when this method returns.
     */
    public static void makeFileWorldReadable(File file) {
        try {
            String cmd = "chmod 755 " + file.getAbsolutePath();
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(cmd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * append chooses between adding to the end of the file and replacing it; close flushes the
     * written content.
     */
    public static void writeStringToFile(String filePath, String content, boolean append) {
        try {
            FileWriter writer = new FileWriter(filePath, append);
            writer.flush();
            writer.write(content);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows every line, including the last, with "\n", so CRLF endings become LF and a trailing
     * newline is always added. On error it returns the text read so far, which is "" if the file
     * cannot be opened.
     */
    public static String readFileToString(String path) {
        StringBuilder sb = new StringBuilder();

        try {
            File file = new File(path);
            InputStream inputStream = new FileInputStream(file);

            InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader br = new BufferedReader(reader);

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            br.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

}
