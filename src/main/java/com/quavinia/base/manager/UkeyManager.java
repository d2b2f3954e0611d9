/*
 * Holds the device ukey. On first getInstance it loads the ukey from a file when external storage
 * is mounted, otherwise from DataStore, then passes it to HWInfoHelper.setDeviceId and calls
 * UMHelper.init. fetchUkey asks the server only when KeyCacheManager reports it is outside its
 * interval and no ukey is held. A reply that parses as an Integer is saved. Saving updates
 * HWInfoHelper and UMHelper at once, then writes on the cache pool, trying the file first and
 * DataStore when the file write did not succeed.
 */
package com.quavinia.base.manager;

import android.os.Environment;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.NetInfoHolder;

import java.util.HashMap;

/**
 * UKey管理器
 * 单例模式，管理设备ukey
 */
public class UkeyManager {

    private String ukey;
    private static UkeyManager instance = null;

    private UkeyManager() {
        loadUkey();
    }

    /**
     * 加载本地保存的ukey
     */
    private void loadUkey() {
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // The casts throw ClassCastException if a non-String value is stored; the catch
                // below then skips setDeviceId and UMHelper.init.
                ukey = (String) DataStore.loadFile(BaseApplication.getContext(), "ukey");
            } else {
                ukey = (String) DataStore.get("ukey", "ukey_new");
            }
            // Whatever was read, including null or "", is handed to HWInfoHelper.
            HWInfoHelper.getInstance().setDeviceId(ukey);

            UMHelper.init(BaseApplication.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存ukey，外部存储不可用或写入失败时保存到DataStore
     */
    private void saveUkey() {
        try {
            HWInfoHelper.getInstance().setDeviceId(ukey);

            UMHelper.init(BaseApplication.getContext());

            BaseApplication.getCacheThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // b stays false when storage is not mounted, which sends the write to
                    // DataStore.
                    boolean b = false;
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        b = DataStore.saveFile(BaseApplication.getContext(), "ukey", ukey);
                    }
                    // A failed file write, or no mounted storage, falls back to DataStore so the
                    // ukey is still persisted.
                    if (!b) {
                        DataStore.replace("ukey", "ukey_new", ukey);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static UkeyManager getInstance() {
        if (instance == null) {
            synchronized (UkeyManager.class) {
                if (instance == null) {
                    instance = new UkeyManager();
                }
            }
        }
        return instance;
    }

    /**
     * 从API获取ukey
     * 如果当前没有ukey，则向服务端请求
     */
    public void fetchUkey() {
        // The interval check comes first, so within the interval no request is made even when the
        // ukey is empty.
        boolean withinInterval = KeyCacheManager.getInstance().isWithinInterval();
        if (withinInterval) {
            return;
        }
        if (!TextUtils.isEmpty(ukey)) {
            return;
        }
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getUkeyUrl();
            }
        };

        HashMap<String, Object> publicParams = new HashMap<>();
        publicParams.put("wifimac", HWInfoHelper.getInstance().getWifiMac());
        publicParams.put("mac", HWInfoHelper.getInstance().getDeviceMac());
        publicParams.put("chipid", HWInfoHelper.getInstance().getChipId());
        publicParams.put("version", HWInfoHelper.getInstance().getVersionCode());
        publicParams.put("uuid", HWInfoHelper.getInstance().getUuid());
        publicParams.put("duuid", HWInfoHelper.getInstance().getProductUuid());
        publicParams.put("mode", HWInfoHelper.getInstance().getModel());
        publicParams.put("isp", NetInfoHolder.getIsp());
        publicParams.put("area", NetInfoHolder.getRegion());
        publicParams.put("package", BaseApplication.getContext().getPackageName());
        publicParams.put("channel", HWInfoHelper.getInstance().getSerial());
        publicParams.put("keyversion", KeyCacheManager.getInstance().getKeyListVersion());
        publicParams.put("patchversion", HWInfoHelper.getInstance().getChannel());
        // Sends HWInfoHelper's current device id, which loadUkey set from the stored ukey.
        publicParams.put("ukey", HWInfoHelper.getInstance().getDeviceId());

        request.setPublicParams(publicParams);
        // Without retries, a failed fetch is only repeated when fetchUkey is called again.
        request.setRetryOnFailure(false);

        request.enqueue(String.class, new RequestCallback() {
            @Override
            public void onSuccess(Object data) {
                // The reply is held before the numeric check, so a non-numeric reply such as "abc"
                // stays in memory and stops later fetches, yet it is neither saved nor passed to
                // HWInfoHelper. "12345" parses and is saved, while "3000000000" exceeds the
                // Integer range and is not saved.
                ukey = data.toString();

                boolean isNumeric = false;
                try {
                    Integer.valueOf(ukey);
                    isNumeric = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isNumeric) {
                    saveUkey();
                }

            }

            // Errors are ignored; ukey keeps its previous value.
            @Override
            public void onError(int code, String message) {
            }
        });
    }
}
