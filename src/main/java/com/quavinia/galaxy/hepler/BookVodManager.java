/*
 * Keeps the user's list of booked live programmes, stores it through DataStore, and fires a
 * reminder when a booked programme starts. The list loads on the cache thread pool and stays null
 * until that task finishes, so until then isBooked returns false, addBook and removeBook do
 * nothing, and getBookVods returns null. addBook and removeBook match a booking by a key made from
 * channel id, EPG date and start time, and each change is written back in the background.
 * BookCheckThread polls a copy of the list every five seconds, drops bookings whose start has
 * passed, and shows a reminder for one that started within the last minute.
 */
package com.quavinia.galaxy.hepler;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.BookVod;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.event.ShowBookTipEvent;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.activity.BookVodActivity;
import com.quavinia.galaxy.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 预约直播管理类
 *
 */

public class BookVodManager {

    /**
     * Fetched from BaseApplication in the constructor; the check thread uses it to open
     * BookVodActivity when MainActivity is not active.
     */
    private Context context;
    private BookCheckThread checkThread;
    /**
     * Guarded by the manager's lock in every method except loadBookVods, which assigns it from a
     * pool thread without the lock.
     */
    private List<BookVod> bookVods;
    private static BookVodManager instance;

    /**
     * Loading is only queued here, so the check thread may start first; it sees null from
     * getBookVods and just sleeps until the list exists.
     */
    private BookVodManager() {
        context = BaseApplication.getContext();
        loadBookVods();
        restartCheckThread();
    }

    public static BookVodManager getInstance() {
        if (instance == null) {
            synchronized (BookVodManager.class) {
                if (instance == null) {
                    instance = new BookVodManager();
                }
            }
        }
        return instance;
    }

    private void loadBookVods() {
        // 开线程读文件
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            public void run() {
                //noinspection unchecked
                bookVods = (List<BookVod>) DataStore.get("book_vod", "book_vod_new");
                // No stored list yields an empty one, so addBook can work on first use.
                if (bookVods == null) {
                    bookVods = new ArrayList<>();
                }
            }
        });
    }

    /**
     * 判断节目是否已经添加预约直播
     *
     * @param channel 频道数据
     * @param epg 节目数据
     * @return true:已经预约;false:未预约
     */
    public synchronized boolean isBooked(LiveChannel channel, LiveEpg epg) {
        // A null list means loading has not finished, and that counts as not booked.
        if (bookVods == null || channel == null || epg == null || TextUtils.isEmpty(channel.getId())) {
            return false;
        } else {
            boolean isBooked = false;
            // The key joins channel id, date and start time with underscores, so channel "12" with
            // date D and start S gives "12_D_S"; the same programme on another day or at another
            // start time does not match.
            String compareStr = channel.getId() + "_" + epg.getDate() + "_" + epg.getStartTime();
            for (BookVod bookVod : bookVods) {
                if (bookVod == null || TextUtils.isEmpty(bookVod.getChannelId())) {
                    continue;
                }
                if (channel.getId().equals(bookVod.getChannelId())) {
                    LiveChannel ch = bookVod.getLiveChannel();
                    LiveEpg ep = bookVod.getLiveEpg();
                    if (ep != null) {
                        // The channel id check above is only a quick filter; the full key must
                        // match too.
                        String bookKey = ch.getId() + "_" + ep.getDate() + "_" + ep.getStartTime();
                        if (compareStr.equals(bookKey)) {
                            isBooked = true;
                            break;
                        }
                    }
                }
            }
            return isBooked;
        }
    }

    /**
     * Removes at most one matching booking and writes to storage only when it found one.
     */
    public synchronized void removeBook(LiveChannel channel, LiveEpg epg) {
        if (bookVods == null || channel == null || epg == null || TextUtils.isEmpty(channel.getId())) {
            return;
        } else {
            String compareStr = channel.getId() + "_" + epg.getDate() + "_" + epg.getStartTime();
            boolean exist = false;
            for (BookVod bookVod : bookVods) {
                if (bookVod == null || TextUtils.isEmpty(bookVod.getChannelId())) {
                    continue;
                }
                if (channel.getId().equals(bookVod.getChannelId())) {
                    LiveChannel ch = bookVod.getLiveChannel();
                    LiveEpg ep = bookVod.getLiveEpg();
                    if (ep != null) {
                        String bookKey = ch.getId() + "_" + ep.getDate() + "_" + ep.getStartTime();
                        if (compareStr.equals(bookKey)) {
                            // Removing inside the for-each is safe here only because the break
                            // leaves before the iterator advances.
                            bookVods.remove(bookVod);
                            exist = true;
                            break;
                        }
                    }
                }
            }
            if (exist) {
                saveBookVods(bookVods);
            }
        }
    }

    /**
     * 新增预约直播
     *
     * @param channel 频道数据
     * @param epg 节目数据
     */
    public synchronized void addBook(LiveChannel channel, LiveEpg epg) {
        if (bookVods == null || channel == null || epg == null || TextUtils.isEmpty(channel.getId())) {
            return;
        } else {
            // Same key as isBooked, so a programme already booked is not added twice and nothing
            // is saved.
            String compareStr = channel.getId() + "_" + epg.getDate() + "_" + epg.getStartTime();
            // 查询是否已经存在
            boolean exits = false;
            for (BookVod bookVod : bookVods) {
                if (bookVod == null || TextUtils.isEmpty(bookVod.getChannelId())) {
                    continue;
                }
                if (channel.getId().equals(bookVod.getChannelId())) {
                    LiveChannel ch = bookVod.getLiveChannel();
                    LiveEpg ep = bookVod.getLiveEpg();
                    if (ep != null) {
                        String bookKey = ch.getId() + "_" + ep.getDate() + "_" + ep.getStartTime();
                        if (compareStr.equals(bookKey)) {
                            exits = true;
                            break;
                        }
                    }
                }
            }
            if (!exits) {
                BookVod bookVod = new BookVod();
                bookVod.setLiveChannel(channel);
                bookVod.setLiveEpg(epg);
                bookVods.add(bookVod);
                // The list is saved right after each add.
                saveBookVods(bookVods);
            }
        }
    }

    /**
     * cancel only clears a flag, so the old thread stops at its next loop check and may finish its
     * current pass or sleep first.
     */
    public void restartCheckThread() {
        if (checkThread != null) {
            checkThread.cancel();
            checkThread = null;
        }
        checkThread = new BookCheckThread();
        checkThread.start();
    }

    @Nullable
    public synchronized List<BookVod> getBookVods() {
        if (bookVods == null || bookVods.isEmpty()) {
            return null;
        } else {
            // A copy lets the check thread loop over the bookings while removeBook changes the
            // real list under the lock.
            List<BookVod> bookChannels = new ArrayList<>();
            bookChannels.addAll(bookVods);
            return bookChannels;
        }
    }

    private void saveBookVods(final List<BookVod> bookVods) {
        // 开线程存文件
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            public void run() {
                // The list itself is passed to the pool task, so the write stores whatever it
                // holds when the task runs; it holds the manager's lock meanwhile.
                synchronized (BookVodManager.this) {
                    DataStore.replace("book_vod", "book_vod_new", bookVods);
                }
            }
        });
    }

    /**
     * Runs until cancelled or until an exception escapes its loop; after that only
     * restartCheckThread starts polling again.
     */
    public class BookCheckThread extends Thread {

        /**
         * Volatile so a cancel from another thread is seen by the loop.
         */
        private volatile boolean running = true;

        public void cancel() {
            this.running = false;
        }

        public void run() {
            try {
                while (running) {
                    List<BookVod> bookVods = getBookVods();
                    if (bookVods != null && !bookVods.isEmpty()) {
                        for (final BookVod bookVod : bookVods) {
                            if (bookVod == null) {
                                continue;
                            }
                            // Start time in milliseconds, compared to TimeUtil's current time in
                            // the same unit.
                            long liveTime = bookVod.getLiveEpg().getStartMillis();
                            long currentTime = TimeUtil.currentTime();
                            // 大一分钟的，直接取消预约
                            if (liveTime <= currentTime && currentTime <= (liveTime + 1 * 60 * 1000)) {
                                // 移除定时
                                removeBook(bookVod.getLiveChannel(), bookVod.getLiveEpg());
                                // With a start time of 1,000,000 ms, a check at 1,030,000 falls
                                // inside the one-minute window, so the booking is removed and a
                                // reminder is posted; at 1,070,000 it is past the window and is
                                // removed silently. Removing it first stops later passes from
                                // posting it again.
                                BaseApplication.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the main screen is active, the reminder goes out as
                                        // an EventBus event; otherwise a separate reminder
                                        // activity is opened.
                                        if (MainActivity.isActive) {
                                            EventBus.getDefault().post(new ShowBookTipEvent(bookVod));
                                        } else {
                                            if (context != null) {
                                                try {
                                                    if (instance != null) {
                                                        MainActivity.activeInstance.finish();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The booking goes into a static field before the
                                                // launch so BookVodActivity can read it.
                                                BookVodActivity.pendingBook = bookVod;
                                                Intent intent = new Intent(context, BookVodActivity.class);
                                                // NEW_TASK lets startActivity work from a context
                                                // that is not an Activity.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        }
                                    }
                                });
                            } else if (currentTime > liveTime + 1 * 60 * 1000) {
                                // 移除定时
                                removeBook(bookVod.getLiveChannel(), bookVod.getLiveEpg());
                            }
                        }
                    }
                    // At five seconds per pass, the one-minute window gets about twelve checks, so
                    // a running thread does not miss a start.
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
