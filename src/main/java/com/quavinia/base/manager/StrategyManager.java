/*
 * Holds the current source-strategy list in memory, backed by DataStore under "strategy" and
 * "strategy_new". The list is read from storage when the singleton is first built. update swaps in
 * a new list, records a status code that posts a LoadEvent, and writes the list on the cache
 * thread pool. While no list is held, readers return null, "", 0 or false.
 */
package com.quavinia.base.manager;

import android.util.Log;

import com.google.gson.Gson;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.StrategyList;
import com.quavinia.base.event.LoadEvent;
import com.quavinia.base.util.DataStore;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class StrategyManager {

    private static StrategyManager instance;

    /**
     * Stays -1 until setCode or update runs; it is never restored from storage.
     */
    private int code = -1;
    private StrategyList strategyList;

    private StrategyManager(){
        loadStrategy();
    }


    public static StrategyManager getInstance() {
        if(instance == null){
            synchronized (StrategyManager.class){
                if(instance == null){
                    instance = new StrategyManager();
                }
            }
        }
        return instance;
    }


    private void loadStrategy(){
        strategyList = DataStore.get("strategy", "strategy_new");
    }

    public void clearStrategy(){
        strategyList = null;
        // Removal happens on the calling thread, while saving is queued, so a save that is still
        // pending can write the list back afterwards.
        DataStore.remove("strategy","strategy_new");
    }

    public int getCode() {
        return code;
    }

    public List<StrategyList.Strategy> getStrategies() {
        if(strategyList == null){
            return null;
        }else{
            return strategyList.getSrcList();
        }
    }


    public String getStrategyJson(){
       if(strategyList == null){
           return "";
       }else{
           return new Gson().toJson(strategyList);
       }
    }

    public int getVersion(){
        if(strategyList == null){
            return 0;
        }else{
            return strategyList.getVersion();
        }
    }

    /**
     * isUsable adds a non-zero version to these checks, so a list that has entries but version 0
     * passes here and fails there.
     */
    public boolean hasStrategies(){
        return strategyList != null && strategyList.getSrcList() != null && !strategyList.getSrcList().isEmpty();
    }

    public boolean isUsable(){
        return strategyList != null && strategyList.getVersion() != 0 && strategyList.getSrcList() != null
                && !strategyList.getSrcList().isEmpty();
    }

    /**
     * Posts the strategy LoadEvent on every call, even when the code is unchanged.
     */
    public void setCode(int code) {
        this.code = code;

        EventBus.getDefault().post(new LoadEvent(LoadEvent.EVENT_STRATEGY));
        Log.i("test_str", "code:" + code);
    }



    /**
     * The list is assigned before setCode posts the event, so subscribers that read through this
     * manager see the new list. The stored copy may lag because saving is asynchronous.
     */
    public void update(int code, StrategyList strategy){
        this.strategyList = strategy;
        setCode(code);
        saveStrategy(strategyList);
    }

    private void saveStrategy(final StrategyList strategy) {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.replace("strategy", "strategy_new",strategy);
            }
        });
    }




}
