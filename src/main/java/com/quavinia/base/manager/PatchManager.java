/*
 * Downloads hotfix patches and passes each verified file to Tinker. It also remembers which Patch
 * produced which saved file path. downloadPatch asks DownloadManager for the file. On completion
 * the listener records path→Patch in the shared map and installs the file; on error it drops the
 * entry. isForceUpdate and getPatchVersion later look a path up in that map, so they only answer
 * for patches downloaded in this process, falling back to false and "0".
 */
package com.quavinia.base.manager;

import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.Patch;
import com.quavinia.base.request.DownloadManager;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.util.HashMap;
import java.util.Map;

public class PatchManager {
    private static PatchManager instance;
    //key:补丁保存路径，value:补丁
    private Map<String, Patch> patches = new HashMap<>();

    private PatchManager() {
    }

    /**
     * 是否强制更新
     *
     * @param patchPath 补丁保存路径
     */
    public boolean isForceUpdate(String patchPath) {
        if (TextUtils.isEmpty(patchPath)) {
            return false;
        }
        // An unknown path gives false, including one from an earlier run, since this map is only
        // in memory.
        if (!patches.isEmpty() && patches.containsKey(patchPath)) {
            return patches.get(patchPath).isForce();
        }
        return false;
    }

    public static PatchManager getInstance() {
        if (instance == null) {
            synchronized (PatchManager.class) {
                if (instance == null) {
                    instance = new PatchManager();
                }
            }
        }
        return instance;
    }

    /**
     * 下载更新补丁
     *
     * @param patch
     */
    public void downloadPatch(final Patch patch) {
        if (patch == null || TextUtils.isEmpty(patch.getUrl())) {
            return;
        }
        // The listener may run before downloadFile returns. When a file with a matching checksum
        // already exists, DownloadManager reports STATUS_COMPLETE at once and starts no network
        // task.
        DownloadManager.getInstance().downloadFile(patch.getUrl(), patch.getMd5(),
                new DownloadManager.DownloadListener() {
                    @Override
                    public void onDownloadStatus(DownloadManager.DownloadInfo info) {
                        // Only COMPLETE and ERROR are acted on; pending, progress, retry and
                        // cancel reports are ignored.
                        if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_COMPLETE) {
                            // A completion without a path has nothing to install, so it is neither
                            // reported nor recorded.
                            if (TextUtils.isEmpty(info.getPath())) {
                                return;
                            }
                            UMHelper.reportPatchDown(patch.getVersion(), true);
                            // The map key is the same path handed to Tinker on the next line.
                            patches.put(info.getPath(), patch);
                            TinkerInstaller.onReceiveUpgradePatch(BaseApplication.getContext(), info.getPath());
                        } else if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_ERROR) {
                            patches.remove(info.getPath());
                            UMHelper.reportPatchDown(patch.getVersion(), false);
                        }
                    }
                });
    }

    /**
     * 返回patch版本号
     *
     * @param patchPath 补丁保存路径
     */
    public String getPatchVersion(String patchPath) {
        if (TextUtils.isEmpty(patchPath)) {
            return "0";
        }
        // Example: after a patch with version "3" completes at path P, getPatchVersion(P) gives
        // "3"; any other path gives "0".
        if (!patches.isEmpty() && patches.containsKey(patchPath)) {
            return patches.get(patchPath).getVersion();
        }
        return "0";
    }
}
