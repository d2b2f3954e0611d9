/*
 * Draws a four-hour time-shift timeline centred on the play time, with half-hour tick labels, a
 * fixed centre cursor, programme markers and a live marker at the current time, and moves the play
 * time on D-pad left/right. setTime fixes the play time and seekable range, setChannel chooses
 * whose EPG is shown, and each draw pass loads from the EPG cache the dates the window touches
 * before painting them. After painting, the programme enclosing the play time is reported to the
 * listener. Key handling, setTime and drawing share the play time, window bounds, EPG items and
 * selected index.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.dami.tv.R;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.ui.ScreenScaler;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.hepler.EpgCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeShiftCursorView extends View {

    private Bitmap backgroundBitmap;
    private Paint timeTextPaint;
    private Paint nowTextPaint;
    private Paint linePaint;
    /**
     * Seekable range from setTime: endTime is now and startTime is now minus getTimeShiftMax()
     * days; seeks clamp playTime into it.
     */
    private long startTime;
    private long endTime;
    private long playTime;
    private Paint nowPaint;
    private int cursorRadius;
    private Paint tickLabelPaint;
    private Paint cursorPaint;
    private int stemOffset;
    private int stemWidth;
    private int stemLength;
    private int tipOffset;
    private int smallTextSize;
    private int tipOffsetLarge;
    private int largeTextSize;
    private Paint baselinePaint;
    private LiveChannel currentChannel;
    private List<EpgItem> epgItems = new ArrayList<>();
    private int labelOffset;
    private int smallTextColor;
    private Map<String, Boolean> loadedDates = new HashMap<>();
    private int timelineTop;
    private int tickLength;
    private int baselineThickness;
    private int liveTextPadding;
    private int nowLineLength;
    private int liveTextY;
    private int liveBoxOffset;
    private int liveBoxHeight;
    /**
     * Visible window, playTime ±7,200,000 ms after updateWindow; its 14,400,000 ms span is the
     * divisor in every x-position formula.
     */
    private long windowStart;
    private long windowEnd;
    /**
     * Seek increment in ms; grows while a D-pad key repeats and returns to 0 on key up.
     */
    private long seekStep;
    private String liveText = "正在直播";
    private int timeLabelY;

    public TimeShiftCursorView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Reports to the listener, with playTime, the item whose [start, end] contains playTime, or
     * null when none does or nothing is loaded. selectedIndex caches the last match so most frames
     * skip the scan.
     */
    private void updateCurrentProgram() {
        try {
            if (listener == null) {
                return;
            }
            if (epgItems == null || epgItems.size() == 0) {
                listener.onProgramChanged(playTime, null);
                return;
            }

            // The cached index is dropped when it points past the list, e.g. after setChannel
            // cleared it, or at an item that no longer covers playTime, e.g. after a prepend
            // shifted indexes.
            if (selectedIndex > -1) {
                if (selectedIndex < epgItems.size()) {
                    EpgItem epgItem = epgItems.get(selectedIndex);
                    if (epgItem.getStartTime() > playTime || epgItem.getEndTime() < playTime) {
                        selectedIndex = -1;
                    }
                } else {
                    selectedIndex = -1;
                }
            }

            if (selectedIndex == -1) {
                // A playTime exactly on a shared boundary matches the item that comes first in the
                // list.
                for (int i = 0; i < epgItems.size(); i++) {
                    EpgItem epgItem = epgItems.get(i);
                    if (epgItem.getStartTime() <= playTime && epgItem.getEndTime() >= playTime) {
                        selectedIndex = i;
                        break;
                    }
                }
            }

            if (selectedIndex == -1) {
                listener.onProgramChanged(playTime, null);
                return;
            }

            EpgItem epgItem = epgItems.get(selectedIndex);
            listener.onProgramChanged(playTime, epgItem);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sizes are fixed values times the ScreenScaler scale, so at scale 1.5 the 90 px timelineTop
     * becomes 135; paints are built once and reused each frame.
     */
    private void initViews() {
        setFocusable(true);
        epgItems = new ArrayList<>();
        largeTextSize = (int) (ScreenScaler.getInstance().getScale() * 32);
        smallTextSize = (int) (ScreenScaler.getInstance().getScale() * 28);
        smallTextColor = ContextCompat.getColor(getContext(), R.color.epg_text_small);
        timelineTop = (int) (ScreenScaler.getInstance().getScale() * 90);
        tickLength = (int) (ScreenScaler.getInstance().getScale() * 30);
        baselineThickness = (int) (ScreenScaler.getInstance().getScale() * 3);
        nowLineLength = (int) (ScreenScaler.getInstance().getScale() * 80);
        liveTextY = (int) (ScreenScaler.getInstance().getScale() * 40);
        liveTextPadding = (int) (ScreenScaler.getInstance().getScale() * 8);
        liveBoxOffset = (int) (ScreenScaler.getInstance().getScale() * 30);
        liveBoxHeight = (int) (ScreenScaler.getInstance().getScale() * 12);
        timeLabelY =timelineTop - 5;
        tickLabelPaint = new Paint();
        tickLabelPaint.setStrokeWidth(1.0f);
        tickLabelPaint.setColor(Color.WHITE);
        tickLabelPaint.setAntiAlias(true);
        tickLabelPaint.setTextSize(largeTextSize);
        baselinePaint = new Paint();
        baselinePaint.setStrokeWidth(1.0f);
        baselinePaint.setColor(Color.WHITE);
        baselinePaint.setAntiAlias(true);
        timeTextPaint = new Paint();
        timeTextPaint.setStrokeWidth(1.2f);
        timeTextPaint.setColor(Color.WHITE);
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextSize(largeTextSize);
        linePaint = new Paint();
        linePaint.setStrokeWidth(2.0f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        nowPaint = new Paint();
        nowPaint.setStrokeWidth(2.0f);
        nowPaint.setColor(ContextCompat.getColor(getContext(), R.color.color_epg_orgen));
        nowPaint.setAntiAlias(true);
        nowTextPaint = new Paint();
        nowTextPaint.setColor(Color.WHITE);
        nowTextPaint.setAntiAlias(true);
        nowTextPaint.setTextSize(ScreenScaler.getInstance().getScale() * 26);
        cursorRadius = (int) (ScreenScaler.getInstance().getScale() * 8);
        cursorPaint = new Paint();
        cursorPaint.setColor(ContextCompat.getColor(getContext(), R.color.color_epg_orgen));
        cursorPaint.setAntiAlias(true);
        stemOffset = (int) (ScreenScaler.getInstance().getScale() * 0);
        stemWidth = (int) (ScreenScaler.getInstance().getScale() * 3);
        stemLength = (int) (ScreenScaler.getInstance().getScale() * 150);
        tipOffset = (int) (ScreenScaler.getInstance().getScale() * 40);
        tipOffsetLarge = (int) (ScreenScaler.getInstance().getScale() * 80);
        labelOffset = (int) (ScreenScaler.getInstance().getScale() * 36);
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_timshift_live);
    }

    /**
     * Recentres the window on playTime after every change, so ticks, programmes and the live
     * marker scroll while the centre cursor stays put.
     */
    private void updateWindow() {
        windowEnd = playTime + 7200000;
        windowStart = playTime - 7200000;
    }

    /**
     * Draws ten ticks, one per 30 minutes, from half an hour before the window to half an hour
     * after it, so labels straddling either edge are still partly drawn; off-window x values are
     * simply clipped.
     */
    private void drawTimeTicks(Canvas canvas) {
        long start = windowStart - 30 * 60 * 1000;
        long end = windowEnd + 30 * 60 * 1000;
        int overlayWidth = getWidth();
        while (start < end) {
            // 对齐到下一个整半小时
            long tickTime = ((start / (60 * 30 * 1000)) * (60 * 30 * 1000)) + 60 * 30 * 1000;
            // The long product comes before the division: on a 1920 px view a tick one hour after
            // windowStart lands at 3,600,000 × 1920 / 14,400,000 = 480.
            int xPos = (int) ((tickTime - windowStart) * overlayWidth / (60 * 60 * 4 * 1000));
            String label = formatTimeLabel(tickTime, timeFormat);
            int labelWidth = (int) tickLabelPaint.measureText(label);
            canvas.drawText(label, xPos - (labelWidth / 2), timeLabelY, tickLabelPaint);
            canvas.drawLine(xPos, timelineTop, xPos, timelineTop + tickLength, tickLabelPaint);
            start += 60 * 30 * 1000;
        }
    }

    /**
     * Overrides draw and calls super first, then paints in order; drawEpgItems loads EPG data, so
     * the programme lookup runs last to see this pass's items. Exceptions are logged, leaving a
     * partial frame.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        try {
            if (playTime > 0) {
                drawTimeTicks(canvas);
                drawBaseline(canvas);
                drawCursor(canvas);
                drawEpgItems(canvas);
                updateCurrentProgram();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getEndTime() {
        return endTime;
    }

    public long getPlayTime() {
        return playTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The listener may consume the key first. Otherwise left/right move playTime by the growing
     * step, clamp it to [startTime, endTime] and recentre; both keys are consumed even at a limit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null && listener.onInterceptKeyDown(playTime,keyCode, event)) {
            return true;
        }
        if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
            if (playTime > startTime) {
                // Steps go 10,000, 20,000, … and stop growing once past 1,024,000, so the largest
                // is 1,030,000 ms.
                if (seekStep < 1024000) {
                    seekStep += 10000;
                }
                playTime = playTime - seekStep;
                if(playTime < startTime){
                    playTime = startTime;
                }
                updateWindow();
                invalidate();
            }
            return true;
        }
        if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
            if (playTime < endTime) {
                if (seekStep < 1024000) {
                    seekStep += 10000;
                }
                playTime = playTime + seekStep;
                if(playTime > endTime){
                    playTime = endTime;
                }
                updateWindow();
                invalidate();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (listener != null && listener.onInterceptKeyUp(playTime,keyCode, event)) {
            return true;
        }
        seekStep = 0;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The same channel id keeps the loaded EPG; a new channel clears dates and items so the next
     * draw reloads from the cache.
     */
    public void setChannel(LiveChannel currentChannel) {
        if (this.currentChannel != null && this.currentChannel.getId().equals(currentChannel.getId())) {
            return;
        }
        this.currentChannel = currentChannel;
        loadedDates.clear();
        epgItems.clear();
    }

    /**
     * playTime is not clamped to the new range; with getTimeShiftMax() of 7 the range reaches 7 ×
     * 86,400,000 = 604,800,000 ms back from now.
     */
    public void setTime(long playTime) {
        this.playTime = playTime;
        this.endTime = TimeUtil.currentTime();
        this.startTime = TimeUtil.currentTime() - ServerConfigManager.getInstance().getTimeShiftMax() * 86400000L;
        updateWindow();
        invalidate();
    }

    private TimeShiftCursorListener listener;

    public void setTimeShiftCursorListener(TimeShiftCursorListener listener) {
        this.listener = listener;
    }

    /**
     * onProgramChanged fires from every draw pass, not only on change; the intercept hooks see the
     * key before the view seeks.
     */
    public interface TimeShiftCursorListener {
        /**
         * 节目变化
         */
        void onProgramChanged(long currentTime, EpgItem epgItem);

        /**
         * 按键按下，返回 true 时拦截
         */
        boolean onInterceptKeyDown(long currentTime,int keyCode,KeyEvent event);

        /**
         * 按键抬起，返回 true 时拦截
         */
        boolean onInterceptKeyUp(long currentTime,int keyCode,KeyEvent event);
    }

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private void drawBaseline(Canvas canvas) {
        canvas.drawRect(0, timelineTop + tickLength, getWidth(), timelineTop + tickLength + baselineThickness, baselinePaint);
    }

    public TimeShiftCursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TimeShiftCursorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Compares day-of-year with today: 0 gives the today text, 1 the yesterday text, and any other
     * difference, negative included, the day of month plus 号, e.g. 15号.
     */
    public String formatDayLabel(long playtime) {
        Calendar pcal = Calendar.getInstance();
        pcal.setTime(new Date(playtime));
        int playDayOfYear = pcal.get(Calendar.DAY_OF_YEAR);
        int playDayOfMonth = pcal.get(Calendar.DAY_OF_MONTH);
        pcal.setTime(new Date(TimeUtil.currentTime()));
        int currentDayOfYear = pcal.get(Calendar.DAY_OF_YEAR);
        int diff = currentDayOfYear - playDayOfYear;
        if (diff == 0) {
            return "今天";
        } else if (diff == 1) {
            return "昨天";
        }
        return playDayOfMonth + "号";
    }

    /**
     * A tick exactly at 00:00 shows the day label instead of the time, marking the date change.
     */
    private String formatTimeLabel(long time, SimpleDateFormat timeFormat) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        String dateString = timeFormat.format(cal.getTime());
        if (dateString.equals("00:00")) {
            return formatDayLabel(time);
        }
        return dateString;
    }

    /**
     * The cursor stays at the horizontal centre: a circle on the baseline's middle with a stem of
     * stemLength below it.
     */
    private void drawCursor(Canvas canvas) {
        int centerX = getWidth() / 2;
        int lineY = timelineTop + tickLength + baselineThickness / 2;
        canvas.drawCircle(centerX, lineY, cursorRadius, cursorPaint);
        canvas.drawRect(centerX - stemWidth / 2, lineY, centerX + stemWidth / 2, lineY + stemLength, cursorPaint);
    }

    /**
     * Runs on every draw; loadedDates stops a day from being converted and prepended twice.
     */
    private void loadDate(String date) {
        if (loadedDates.containsKey(date)) {
            return;
        }
        // Not cached: ask EpgCache to fetch the day and leave the date unmarked, so a later draw
        // checks the cache again.
        if (!EpgCache.getInstance().hasCachedEpg(currentChannel.hasEduSource(), currentChannel.getId(), date)) {
            EpgCache.getInstance().refreshClazzEpg(currentChannel.hasEduSource(), currentChannel.getSourceId(), currentChannel.getId(), date);
            return;
        }
        List<LiveEpg> epgList = EpgCache.getInstance().getCachedEpgList(currentChannel.hasEduSource(), currentChannel.getId(), date);
        // An empty or missing list likewise stays unmarked.
        if (epgList == null || epgList.isEmpty()) {
            return;
        }
        // Marked before conversion, so a day whose entries are all dropped is not requested again.
        loadedDates.put(date, true);
        List<EpgItem> dayItems = new ArrayList<>();
        for (int i = 0, size = epgList.size(); i < size; i++) {

            LiveEpg liveEpg = epgList.get(i);
            if (liveEpg == null || TextUtils.isEmpty(liveEpg.getStartTime())) {
                continue;
            }
            EpgItem item = new EpgItem();
            item.setTitle(liveEpg.getName());
            long startTime = liveEpg.getStartMillis();
            item.setStartTime(startTime);

            // Each item ends where the next kept entry starts; the day's last item keeps endTime
            // 0.
            if (dayItems.size() > 0) {
                EpgItem epgItem = dayItems.get(dayItems.size() - 1);
                if (epgItem != null) {
                    epgItem.setEndTime(startTime);
                }
            }

            dayItems.add(item);
        }

        // Removes items under 15 minutes, stepping i back after each removal. Starts 20:00, 20:10,
        // 21:00: the first lasts 10 minutes and goes, the second lasts 50 and stays, the last has
        // end 0, a negative length, and goes.
        for (int i = 0; i < dayItems.size(); i++) {
            EpgItem item = dayItems.get(i);
            if ((item.getEndTime() - item.getStartTime()) < 15 * 60 * 1000) {
                dayItems.remove(i);
                i--;
            }
        }

        // Prepending puts a later-loaded day before earlier ones; marker index parity follows this
        // list order.
        epgItems.addAll(0, dayItems);
    }

    /**
     * The four-hour window touches at most two dates; both are loaded before drawing the items
     * that start inside the window and, if now is in view, the live marker.
     */
    private void drawEpgItems(Canvas canvas) {

        String startDate = formatDate(windowStart);
        String endDate = formatDate(windowEnd);

        loadDate(startDate);
        if (!endDate.equals(startDate)) {
            loadDate(endDate);
        }

        for (int i = 0; i < epgItems.size(); i++) {
            EpgItem epgItem = epgItems.get(i);
            // Only the start is tested, so a programme begun before windowStart gets no marker
            // while still running.
            if (epgItem.getStartTime() >= windowStart && epgItem.getStartTime() <= windowEnd) {
                drawEpgItem(canvas, epgItem, i);
            }
        }
        long now = TimeUtil.currentTime();
        if (now >= windowStart && now <= windowEnd) {
            drawPlayhead(canvas, now);
        }
    }

    private void drawEpgItem(Canvas canvas, EpgItem epgItem, int i) {
        String title = epgItem.getTitle();
        int overlayWidth = getWidth();
        int position = (int) ((epgItem.getStartTime() - windowStart) * overlayWidth / (60 * 60 * 4 * 1000));
        int baseY = timelineTop + tickLength + baselineThickness;
        int itemY;
        // Even indexes get the short stem and small coloured text, odd ones the long stem and
        // large white text, so neighbouring titles fall on two rows; the shared paint is reset on
        // every call.
        if (i % 2 == 0) {
            itemY = baseY + tipOffset;
            timeTextPaint.setColor(smallTextColor);
            timeTextPaint.setTextSize(smallTextSize);

        } else {
            itemY = baseY + tipOffsetLarge;
            timeTextPaint.setColor(Color.WHITE);
            timeTextPaint.setTextSize(largeTextSize);
        }
        canvas.drawLine(position, baseY + stemOffset, position, itemY, linePaint);
        // Titles over ten characters keep their first ten.
        if (title.length() > 10) {
            title = title.substring(0, 10);
        }
        int length = (int) timeTextPaint.measureText(title);
        canvas.drawText(title, position - (length / 2), itemY + labelOffset, timeTextPaint);
    }

    /**
     * The yyyy-MM-dd key for loadedDates and EpgCache lookups.
     */
    public static final String formatDate(long time) {
        Date date = new Date(time);
        return dateFormat.format(date);
    }

    /**
     * Live marker: a circle on the baseline, a line rising nowLineLength above it, and the label
     * on the background bitmap stretched to the text width plus liveTextPadding on each side.
     */
    private void drawPlayhead(Canvas canvas, long now) {
        int overlayWidth = getWidth();
        int pos = (int) ((now - windowStart) * overlayWidth / (60 * 60 * 4 * 1000));
        int liveLineY = timelineTop + tickLength + baselineThickness + stemOffset;
        int length = (int) nowTextPaint.measureText(liveText);
        canvas.drawCircle(pos, liveLineY - stemOffset - 1, cursorRadius, nowPaint);
        canvas.drawLine(pos, liveLineY, pos, liveLineY - nowLineLength, nowPaint);
        nowPaint.setAntiAlias(true);
        nowPaint.setFilterBitmap(true);
        canvas.drawBitmap(
                backgroundBitmap,
                new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()),
                new RectF(pos - length / 2 - liveTextPadding, liveTextY - liveBoxOffset,
                        pos + length / 2 + liveTextPadding, liveTextY + liveBoxHeight), nowPaint);
        canvas.drawText(liveText, pos - length / 2, liveTextY, nowTextPaint);
    }

    /**
     * endTime stays 0 until loadDate meets the following entry.
     */
    public class EpgItem {
        String title;
        long startTime;
        long endTime;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public long getStartTime() {
            return startTime;
        }

        @Override
        public String toString() {
            return "VodTip{" +
                    "name='" + title + '\'' +
                    ", start=" + startTime +
                    ", end=" + endTime +
                    '}';
        }

        public long getEndTime() {
            return endTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * Index into epgItems of the last reported programme, or -1 when none is cached.
     */
    private int selectedIndex = -1;
}
