/*
 * Keeps the current player strategy in memory, answers which player it selects, and persists it
 * through DataStore whenever it is replaced. Until setStrategy is called, both player checks are
 * false and the version is "0".
 */
package com.quavinia.base.manager;

import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.PlayerStrategyData;
import com.quavinia.base.util.DataStore;

/***
 * 播放器策略管理器
 */
public class PlayerStrategyManager {
    private static PlayerStrategyManager instance;
    private PlayerStrategyData strategy;

    private PlayerStrategyManager() {
    }

    public static PlayerStrategyManager getInstance() {
        if (instance == null) {
            synchronized (PlayerStrategyManager.class) {
                if (instance == null) {
                    instance = new PlayerStrategyManager();
                }
            }
        }
        return instance;
    }

    /**
     * Exact, case-sensitive match; any other player string, such as "Exo", makes both checks
     * false.
     */
    public boolean isExoPlayer() {
        return strategy != null && !TextUtils.isEmpty(strategy.getPlayer())
                && "exo".equals(strategy.getPlayer());
    }

    public boolean isIjkPlayer() {
        return strategy != null && !TextUtils.isEmpty(strategy.getPlayer())
                && "ijk".equals(strategy.getPlayer());
    }

    /***
     * 返回版本号
     */
    public String getVersion() {
        return strategy == null ? "0" : strategy.getVersion();
    }

    /**
     * Writes on the cache thread pool, so it returns before the data is stored. The runnable reads
     * the field when it runs, so a strategy set in between is the one saved under
     * "player_strategy".
     */
    public void saveStrategy() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.putData("player_strategy", strategy);
            }
        });
    }

    public void setStrategy(PlayerStrategyData strategy) {
        this.strategy = strategy;
        saveStrategy();
    }
}
