/*
 * Implements Hawk's Storage by saving each value through ObjectStore into its own file under
 * getDir(), named by the MD5 of the key so any key maps to a legal file name. Every method is
 * synchronized on the instance, and subclasses override only getDir to move the files. Each method
 * that takes a key refuses a null key.
 */
package com.quavinia.base.compont;

import android.content.Context;

import com.orhanobut.hawk.Storage;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.ui.ObjectStore;
import com.quavinia.base.util.FileUtils;
import com.quavinia.base.util.Md5Util;

import java.io.File;

/**
 * Hawk storage that keeps each entry in its own file (named by the key's MD5) under files/data,
 * the repository that outlives a cache clear.
 */
public class FileStorage implements Storage {

    protected File getDir() {
        Context context = BaseApplication.getContext();
        return new File(FileUtils.getFilesDataDirPath(context));
    }

    private File fileOf(String key) {
        return new File(getDir(), Md5Util.md5(key));
    }

    @Override
    public synchronized <T> boolean put(String key, T value) {
        if (key == null) {
            return false;
        }
        // put creates the directory on demand; the other methods just find no files when it is
        // missing.
        File dir = getDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return ObjectStore.saveObject(fileOf(key).getAbsolutePath(), value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T get(String key) {
        if (key == null) {
            return null;
        }
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        return (T) ObjectStore.loadObject(file.getAbsolutePath());
    }

    @Override
    public synchronized boolean delete(String key) {
        if (key == null) {
            return false;
        }
        File file = fileOf(key);
        // A key with no file counts as deleted.
        return !file.exists() || file.delete();
    }

    @Override
    public synchronized boolean deleteAll() {
        boolean ok = true;
        // listFiles gives null for a missing directory, which counts as success; one failed delete
        // makes the result false while the rest are still tried.
        File[] files = getDir().listFiles();
        if (files != null) {
            for (File file : files) {
                ok &= file.delete();
            }
        }
        return ok;
    }

    @Override
    public synchronized long count() {
        File[] files = getDir().listFiles();
        return files == null ? 0 : files.length;
    }

    @Override
    public synchronized boolean contains(String key) {
        return key != null && fileOf(key).exists();
    }
}
