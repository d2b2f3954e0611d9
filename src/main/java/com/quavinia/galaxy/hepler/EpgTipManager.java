/*
 * Keeps a stored list of programme reminders and, from a thread that wakes every ten seconds,
 * opens EpgTipActivity for the first tip whose date range and time window contain now and that was
 * not handled today; while MainActivity is active it only marks that tip handled. The list loads
 * from DataStore on a pool thread when the singleton is built and is written back after each
 * change; until the load ends, the checker finds nothing.
 */
package com.quavinia.galaxy.hepler;

import android.util.Log;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.EpgTip;
import com.quavinia.base.bean.EpgTipList;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.activity.EpgTipActivity;
import com.quavinia.galaxy.activity.MainActivity;

/**
 * 节目提醒管理
 */
public class EpgTipManager {
    private static EpgTipManager instance;
    /**
     * Null until the pool load finishes or setTipList runs; the checker thread reads it on every
     * pass.
     */
    private EpgTipList tipList;
    private TipCheckThread checkThread;
    private static String TAG = "EpgTipManger";

    /**
     * Loading and checking start together, so the first checks may run before the list is in
     * memory and simply find nothing.
     */
    private EpgTipManager() {
        loadTipList();//初始化加载本地提醒数据
        restartChecker(); //定时任务监测当前时间是否有需要提示的数据
    }

    public static EpgTipManager getInstance() {
        if (instance == null) {
            synchronized (EpgTipManager.class) {
                if (instance == null) {
                    instance = new EpgTipManager();
                }
            }
        }
        return instance;
    }

    private void loadTipList() {
        //启动线程 加载本地数据
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // 是一个比较耗时的操作
                tipList = (EpgTipList) DataStore.load("key_epg_tip_list");
            }
        });
    }

    /**
     * 定时任务
     */
    public void restartChecker() { //重新启动
        // Stopping only sets a flag, so the old thread may finish its current pass or ten-second
        // sleep before it exits, briefly overlapping the new one.
        if (checkThread != null) {
            checkThread.stopRunning();
            checkThread = null;
        }
        checkThread = new TipCheckThread();
        checkThread.start();
    }

    public String getVersion() {
        if (tipList != null) {
            return tipList.getVersion();
        }
        return "0";
    }

    public boolean hasTipList() {
        return tipList != null;
    }

    /**
     * The checker sees the new list on its next pass; the store write follows on a pool thread.
     */
    public void setTipList(EpgTipList tipList) {
        this.tipList = tipList;
        saveTipList(tipList);
    }

    private void saveTipList(final EpgTipList epgTipList) {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.putData("key_epg_tip_list", epgTipList);
            }
        });
    }

    public void clearTipList() {
        // Only the stored copy is removed; the list in memory, and so the checker, keeps its tips
        // until setTipList replaces them.
        DataStore.remove("key_epg_tip_list", "key_epg_tip_list");
    }

    /**
     * 定时任务 数据提醒 每10秒
     */
    public class TipCheckThread extends Thread {
        /**
         * Volatile so a stopRunning call from another thread is seen by the loop.
         */
        private volatile boolean running = true;

        public void stopRunning() {
            running = false;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    if (!running) {
                        break;
                    }
                    try {
                        if (tipList != null && tipList.hasData()) {
                            for (EpgTip epgTip : tipList.getList()) {
                                if (epgTip == null) {
                                    continue;
                                }
                                // A tip already shown or skipped today carries today's date as its
                                // show date and is passed over.
                                int curDate = TimeUtil.getDateInt();
                                if (epgTip.getShowDate() == curDate) {
                                    Log.i(TAG, "已经展示过:" + epgTip.getContent());
                                    continue;
                                }
                                int startDate = epgTip.getStartDate();
                                int endDate = epgTip.getEndDate();
                                int curTime = TimeUtil.getHourMinute();
                                int startTime = epgTip.getStartTimeInt();
                                int endTime = epgTip.getEndTimeInt();
                                //在规定的时间内展示才进行展示提醒
                                if ((curDate >= startDate) && (curDate <= endDate)) {
                                    // Both bounds are inclusive, so with a window of 800 to 830 a
                                    // current value of 830 still shows the tip.
                                    if ((curTime >= startTime) && (curTime <= endTime)) {
                                        //已经进入直播时不再提醒
                                        if (MainActivity.isActive) {
                                            Log.i(TAG, "当前时间段，已经进入直播，跳过展示");
                                            // Saving the whole list keeps the show date, so the
                                            // tip stays skipped today even after the list is
                                            // reloaded from the store.
                                            epgTip.setShowDate(curDate);
                                            saveTipList(tipList);
                                        } else {//启动 EpgTipActivity

                                            EpgTipActivity.start(BaseApplication.getContext(), epgTip);
                                            epgTip.setShowDate(curDate);
                                            saveTipList(tipList);
                                        }
                                        // At most one tip is handled per pass; the others wait for
                                        // the next wake-up ten seconds later.
                                        break;
                                    } else {
                                        Log.i(TAG, "时间非法  curTime:" + curTime + "  startTime:" + startTime + "  endTime:" + endTime);
                                    }
                                } else {
                                    Log.i(TAG, "日期不符合 curDate:" + curDate + "  startDate:" + startDate + "   endDate:" + endDate);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The outer catch also takes an InterruptedException from this sleep, so an
                    // interrupt does not end the thread; only the running flag does.
                    Thread.sleep(10 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
