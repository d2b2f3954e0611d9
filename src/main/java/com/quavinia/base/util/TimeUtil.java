/*
 * Keeps an app clock that can be tied to server time, and formats it, mostly as GMT+8 wall time.
 * syncTimeFromServer fetches the server's milliseconds once. syncServerTime stores that value with
 * the elapsedRealtime of that moment, and currentTime then adds the time elapsed since, using the
 * device clock until a sync happens. The field getters all read currentTime, and the duration
 * helpers convert between milliseconds or colon text and seconds.
 */
package com.quavinia.base.util;

import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.request.BaseRequest;
import com.quavinia.base.request.GetRequest;
import com.quavinia.base.request.RequestCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间格式化函数
 */

public class TimeUtil {
    public static int getDay() {
        Date date = new Date(currentTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return Integer.valueOf(dateFormat.format(date));
    }

    public static int getHour() {
        Date date = new Date(currentTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return Integer.valueOf(dateFormat.format(date));
    }

    /**
     * serverTime stays -1 until the first sync. elapsedBase is taken in the same call, and the two
     * fields only make sense together.
     */
    private static long serverTime = -1;
    private static long elapsedBase = -1;

    //毫秒
    public synchronized static void syncServerTime(long time) {
        //避免重复获取时间
        if (serverTime > 0 && (Math.abs(currentTime() - time) / 1000) < 60) {
            // Once a server time exists, a new value within 60 whole seconds of the app clock is
            // ignored. Example: a value 30 s ahead is dropped, but one 90 s ahead replaces the
            // base.
            return;
        }
        serverTime = time;
        // Anchoring to elapsedRealtime keeps the app clock running with real time even if the
        // device clock is changed.
        elapsedBase = SystemClock.elapsedRealtime();
    }

    /**
     * synced is set only after a non-empty reply. requesting blocks a second request while one is
     * in flight and is cleared on success or error.
     */
    public static boolean synced = false;
    private static boolean requesting = false;

    public static int getMonth() {
        Date date = new Date(currentTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return Integer.valueOf(dateFormat.format(date));
    }

    /**
     * Seconds since GMT+8 midnight. Example: 01:02:03 gives 3723.
     */
    public static long getSecondOfDay() {
        return parseDuration(getTimeString());
    }

    public static int getSecond() {
        Date date = new Date(currentTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return Integer.valueOf(dateFormat.format(date));
    }

    public static String getTimeString() {
        Date date = new Date(currentTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));//设置为北京时间
        return dateFormat.format(date);
    }

    public static int getHourMinute() {
        try {
            Date date = new Date(currentTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return Integer.valueOf(dateFormat.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getDateInt() {
        try {
            // Removing the dashes from yyyy-MM-dd gives an eight-digit yyyyMMdd number, or 0 on
            // failure.
            return Integer.valueOf(getDate().replace("-", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getWeekInMonth() {
        // Uses the device's default time zone, unlike the GMT+8 getters, so near midnight the two
        // can disagree on the day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(currentTime()));
        return cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
    }

    /*
    对外使用这个时间
     */
    public static long currentTime() {

        // Example: if the sync set 1,000,000 ms when elapsedRealtime was 5,000, a later
        // elapsedRealtime of 8,000 gives 1,003,000.
        if (serverTime > 0) {
            return serverTime + (SystemClock.elapsedRealtime() - elapsedBase);
        }
        return System.currentTimeMillis();

    }

    public static String getDateTime() {
        Date date = new Date(currentTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));//设置为北京时间
        return dateFormat.format(date);
    }

    public static long getSecondOfDayNow() {
        return parseDuration(getTimeString());
    }

    public static void syncTimeFromServer() {
        // Only one request runs at a time, and none runs after a successful sync. Public params
        // and retries are off for this call.
        if (synced || requesting) {
            return;
        }
        requesting = true;
        BaseRequest request = new GetRequest() {
            @Override
            public String getUrl() {
                return ApiUrls.getMillisecondUrl();
            }
        };
        request.setIncludePublicParams(false);
        request.setRetryOnFailure(false);
        request.enqueue(String.class, new RequestCallback() {
            @Override
            public void onError(int errorCode, String message) {
                requesting = false;
            }

            @Override
            public void onSuccess(Object data) {
                try {
                    requesting = false;
                    // An empty body clears requesting but leaves synced false, so a later call
                    // tries again.
                    if (TextUtils.isEmpty(data.toString())) {
                        return;
                    }
                    synced = true;
                    syncServerTime(Long.valueOf(data.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static String getDate() {
        Date date = new Date(currentTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dateFormat.format(date);
    }

    /**
     * Unlike formatMillis, this formats in the device's default time zone.
     */
    public static String formatWith(long millis, String fmt) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(fmt);
        return dateFormat.format(new Date(millis));
    }

    /**
     * Compares day-of-year in the default time zone. The same day gives 今天 and the day before
     * gives 昨天; any other day gives the day of the month followed by 号.
     */
    public static String getDayLabel(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int day = cal.get(Calendar.DATE);

        cal.setTime(new Date(currentTime()));
        int todayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int offset = todayOfYear - dayOfYear;
        String result = "";
        if (offset == 0) {
            result = "今天";
        } else if (offset == 1) {
            result = "昨天";
        } else {
            result += (day + "号");
        }
        return result;
    }

    @Nullable
    public static String formatMillis(long millis, String fmt) {
        Date date = new Date(millis);
        SimpleDateFormat dateFormat = new SimpleDateFormat(fmt);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dateFormat.format(date);
    }

    public static int getMinute() {
        Date date = new Date(currentTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return Integer.valueOf(dateFormat.format(date));
    }


    /**
     * Parses in GMT+8 and returns 0 on any failure, so a failure reads the same as the epoch.
     */
    public static long parseDate(String date, String format) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return dateFormat.parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Example: 3,725,000 ms gives 1:02:05. Under an hour the hour part is left out, so 65,000 ms
     * gives 01:05. Minutes and seconds are zero-padded, and leftover milliseconds are dropped.
     */
    public static String formatDuration(long time) {
        String str = "";
        int hour = (int) time / (3600 * 1000);
        if (hour > 0) {
            str = str + hour + ":";
            time = time - hour * 3600 * 1000;
        }
        int min = (int) time / (60 * 1000);
        if (min > 9) {
            str = str + min;
            time = time - min * 60 * 1000;
        } else if (min > 0) {
            str = str + "0" + min;
            time = time - min * 60 * 1000;
        } else {
            str = str + "00";
        }
        int sec = (int) time / 1000;
        if (sec > 9) {
            str = str + ":" + sec;
        } else if (sec > 0) {
            str = str + ":0" + sec;
        } else {
            str = str + ":00";
        }
        return str;
    }

    /**
     * H:M:S gives h*3600+m*60+s, and M:S gives m*60+s; for example, 1:30 gives 90. Text with no
     * colon, a non-numeric field or any other field count gives 0.
     */
    public static long parseDuration(String time) {
        if (TextUtils.isEmpty(time) || !time.contains(":")) return 0;
        try {
            String[] array = time.split(":");
            if (array.length == 3) {
                return Long.valueOf(array[0]) * 60 * 60
                        + Long.valueOf(array[1]) * 60 + Long.valueOf(array[2]);
            } else if (array.length == 2) {
                return Long.valueOf(array[0]) * 60 + Long.valueOf(array[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * The pattern is applied in the format's own time zone. Only output that is exactly 00:00:00
     * is replaced by a day label.
     */
    public static String formatOrToday(long millis, SimpleDateFormat format) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        String start = format.format(cal.getTime());
        if (start.equals("00:00:00")) {
            start = getDayLabel(millis);
        }
        return start;
    }

    /**
     * Whole seconds from start, in milliseconds, to the app clock. A start in the future gives a
     * negative value.
     */
    public static long elapsedSeconds(long start) {
        return (TimeUtil.currentTime() - start) / 1000;
    }
}
