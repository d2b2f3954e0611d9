/*
 * Writes one object to a file path with Java serialization and reads it back, reporting failure as
 * false or null instead of throwing. The whole object graph must be Serializable for a save to
 * succeed.
 */
package com.quavinia.base.ui;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectStore {

    /***
     * 保存对象到文件
     *
     * @param path     对象文件的路径
     * @param obj      需要序列化的对象
     * @return 是否保存成功
     */
    public static boolean saveObject(String path, Object obj) {
        try {
            if (TextUtils.isEmpty(path)) {
                return false;
            }

            // When FileUtils.ensureFileExists returns false, nothing is written and the method
            // falls through to return false.
            if (FileUtils.ensureFileExists(path)) {
                ObjectOutputStream oos = new ObjectOutputStream(
                        new FileOutputStream(path));
                oos.writeObject(obj);
                oos.flush();
                oos.close();

                return true;
            }

        } catch (Exception e) {
            // Any failure, including an object that cannot be serialized, ends here and returns
            // false.
            e.printStackTrace();
        }

        return false;
    }

    /***
     * 从文件加载一个对象
     *
     * @param path
     *            对象文件的路径
     * @return 加载的对象，失败时为 null
     */

    @Nullable
    public static Object loadObject(String path) {
        try {
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            ObjectInputStream ois = new ObjectInputStream(
                    new FileInputStream(path));

            // A saved null also loads as null, so a null result alone cannot tell a failed load
            // from a stored null.
            Object obj = ois.readObject();

            ois.close();

            return obj;

        } catch (Exception e) {
            // A missing file, unreadable data or an unknown class all end here and return null.
            e.printStackTrace();
        }

        return null;
    }
}
