package com.quavinia.base.manager;

import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.RequestTimeList;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.TimeUtil;

import java.util.List;

/**
 * Holds the backend's request time windows. Pollers that already hold cached data only ask the
 * backend again inside one of these windows; with no list, or an empty one, they always may.
 */
public class RequestTimeManager {
    private static RequestTimeManager instance;

    public static RequestTimeManager getInstance() {
        if (instance == null) {
            synchronized (RequestTimeManager.class) {
                if (instance == null) {
                    instance = new RequestTimeManager();
                }
            }
        }
        return instance;
    }

    private volatile RequestTimeList requestTimeList;

    private RequestTimeManager() {
        Object cached = DataStore.load("request_time_list");
        if (cached instanceof RequestTimeList) {
            requestTimeList = (RequestTimeList) cached;
        }
    }

    public RequestTimeList getRequestTimeList() {
        return requestTimeList;
    }

    public boolean hasRequestTimeList() {
        return requestTimeList != null;
    }

    public int getVersion() {
        RequestTimeList list = requestTimeList;
        return list == null ? 0 : list.getVersion();
    }

    /**
     * Takes the list and stores it on the cache pool.
     */
    public void setRequestTimeList(final RequestTimeList list) {
        if (list == null) return;
        requestTimeList = list;
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DataStore.putData("request_time_list", list);
            }
        });
    }

    /**
     * True when no windows are held or the current time (GMT+8, HH:mm) lies in one of them. A
     * window whose end is before its start runs past midnight.
     */
    public boolean isRequestAllowed() {
        RequestTimeList list = requestTimeList;
        if (list == null || list.getList() == null || list.getList().isEmpty()) {
            return true;
        }
        int now = TimeUtil.getHourMinute();
        List<RequestTimeList.TimeRange> ranges = list.getList();
        for (RequestTimeList.TimeRange range : ranges) {
            if (range == null) continue;
            int start = parseHourMinute(range.getStart());
            int end = parseHourMinute(range.getEnd());
            if (start < 0 || end < 0) continue;
            if (start <= end ? (now >= start && now <= end) : (now >= start || now <= end)) {
                return true;
            }
        }
        return false;
    }

    /** "HH:mm" to HHmm, or -1. */
    private static int parseHourMinute(String time) {
        if (TextUtils.isEmpty(time)) return -1;
        String[] parts = time.trim().split(":");
        try {
            int hour = Integer.parseInt(parts[0]);
            int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            if (hour < 0 || hour > 24 || minute < 0 || minute > 59) return -1;
            return hour * 100 + minute;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
