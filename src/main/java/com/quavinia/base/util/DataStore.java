/*
 * Wraps three stores behind static methods: a Hawk repository backed by FileStorage, an
 * unencrypted cache on BackupFileStorage handed to CacheUtils, and a private SharedPreferences
 * file named sp_config. init must run first, because it builds the Hawk instance and the cache and
 * sets prefs. Until then the preference methods do nothing or return null. Keyed reads pair a
 * repository id with a cache id, while saveFile and loadFile serialize whole objects to files in
 * the external app directory.
 */
package com.quavinia.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.HawkBuilder;
import com.orhanobut.hawk.NoEncryption;
import com.quavinia.base.compont.BackupFileStorage;
import com.quavinia.base.compont.FileStorage;
import com.quavinia.base.ui.ObjectStore;

import java.io.File;

/**
 * 存储读写的封装
 */

public class DataStore {

    private static SharedPreferences prefs;

    /**
     * The three stores are set up in order inside one try block, so an exception or Error in an
     * early step skips the later ones and leaves prefs null. Failures are only printed.
     */
    public static void init(Context ctx) {
        try {
            //init repo
            HawkBuilder repo = Hawk.init(ctx);
            repo.setStorage(new FileStorage());
            repo.build();

            //init cache
            final HawkBuilder cache = new HawkBuilder(ctx);
            cache.setStorage(new BackupFileStorage());
            cache.setEncryption(new NoEncryption());
            CacheUtils.initCache(cache);

            prefs = ctx.getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only to the cache under id. A failure is printed and dropped.
     */
    public static void putData(String id, Object data) {
        try {
            CacheUtils.put(id, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True when either the repository holds id or the cache holds cacheId.
     */
    public static boolean contains(String id, String cacheId) {
        boolean contained = CacheUtils.contains(cacheId);
        return Hawk.contains(id) || contained;
    }


    /**
     * 获取数据，先读缓存，再读仓库。
     * 请尽量使用 load(id)
     */
    @Nullable
    public static <T extends Object> T get(String id, String cacheId) {
        // When both stores hold the key, the repository value is never read. Null comes back when
        // neither store holds it or a read throws.
        T data = null;
        try {
            if (CacheUtils.contains(cacheId)) {
                data = CacheUtils.get(cacheId);
            } else if (Hawk.contains(id)) {
                data = Hawk.get(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }


    public static void putPref(String key, Object value) {
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        // Only Integer, String, Boolean, Long and Float values are written. Any other type, null
        // included, leaves the editor empty.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        editor.apply();
        editor.commit();
    }


    /**
     * Moves a value into the cache: the repository entry under id is deleted and data goes under
     * cacheId, so later get calls find it there.
     */
    public static void replace(String id, String cacheId, Object data) {
        try {
            Hawk.delete(id);
            CacheUtils.put(cacheId, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static <T> T load(String cacheId) {
        T data = null;
        try {
            if (CacheUtils.contains(cacheId)) {
                data = CacheUtils.get(cacheId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static void remove(String id, String cacheId) {
        Hawk.delete(id);
        CacheUtils.remove(cacheId);
    }

    @Nullable
    public static Object getPref(String key, Object defValue) {
        if (prefs == null) return null;

        // The runtime type of defValue picks the typed getter, so the default must have the stored
        // type. A null default or an unsupported type returns null.
        if (defValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defValue);
        } else if (defValue instanceof String) {
            return prefs.getString(key, (String) defValue);
        } else if (defValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            return prefs.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return prefs.getFloat(key, (Float) defValue);
        }
        return null;
    }

    public static boolean saveFile(Context context, String cacheId, Object data) {
        // The file is named by the 32-character lowercase MD5 hex of cacheId. False comes back
        // when the directory or hash is empty or the write throws.
        if (TextUtils.isEmpty(cacheId) || context == null) return false;
        try {
            String dir = FileUtils.getExternalAppDirPath(context);
            String key = Md5Util.md5(cacheId);
            if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(key)) {
                File file = new File(dir, key);
                ObjectStore.saveObject(file.getAbsolutePath(), data);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Object loadFile(Context context, String cacheId) {
        // Reads the file that saveFile wrote for the same cacheId. It returns null for an empty
        // id, a null context, an empty directory or any read failure.
        if (TextUtils.isEmpty(cacheId) || context == null) return null;
        try {
            String dir = FileUtils.getExternalAppDirPath(context);
            String key = Md5Util.md5(cacheId);
            if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(key)) {
                File file = new File(dir, key);
                return ObjectStore.loadObject(file.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
