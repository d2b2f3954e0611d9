package com.quavinia.base.compont;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.util.FileUtils;

import java.io.File;

/**
 * Hawk storage of the cache store: one file per entry under cache/data, which a cache clear
 * empties.
 */
public class BackupFileStorage extends FileStorage {

    @Override
    protected File getDir() {
        return new File(FileUtils.getCacheDataDirPath(BaseApplication.getContext()));
    }
}
