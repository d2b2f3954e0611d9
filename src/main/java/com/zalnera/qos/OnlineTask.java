/*
 * Builds and sends a periodic QoS "online" report: each run reads the bound QosInfo, maps the play
 * state to a status code, works out drag deltas against the shared DragWatcher, attaches the
 * buffering totals gathered by onBufferingEnd, and sends the result through QosReporter.
 * bindQosInfo must come before the first normal run, since run reads qosInfo, and if it is missing
 * the failure is only logged. Each run also keeps its built ReportParams in lastReport, so that
 * when resendPending is set the next run resends that copy with refreshed buffer totals instead of
 * building a new one.
 */
package com.zalnera.qos;

import android.content.Context;
import android.text.TextUtils;

import com.zalnera.qos.monitor.PlayerMonitor;
import com.zalnera.qos.utils.Logger;
import com.zalnera.qos.utils.NetworkUtils;

import java.util.TimerTask;

class OnlineTask extends TimerTask
{
    private Context     context;
    /**
     * 0 on the report right after firstReport, 300 on every later one; sent as st.
     */
    private int     reportState;
    private int     playState;       //播放状态
    /**
     * When true, the next report goes out with status "1" and st 0, and run clears the flag.
     */
    public  boolean firstReport = false;

    /**
     * When set and a report exists, run resends lastReport with the current buffer totals instead
     * of building a new one; run itself does not clear it.
     */
    public  boolean                resendPending = false;//重传
    public  QosReporter.ReportParams lastReport    = null;
    private int                      dragCount;//拖拽次数
    private long                     dragTime;//拖拽总耗时
    /**
     * Kept across runs, so a 702 state can leave an earlier "3" in place and an unlisted state
     * repeats the previous code.
     */
    private String                   statusCode    = "5";
    private int                      bufferCount;//缓冲次数
    private long                     bufferDuration;//缓冲耗时
    /**
     * Cached versionName shared by all instances; filled by readAppVersion.
     */
    private static String        appVersion;
    private        QosInfo       qosInfo;
    private        PlayerMonitor monitor       = null;
    public DragWatcher dragWatcher;

    public OnlineTask(Context context, DragWatcher dragWatcher)
    {
        this.context = context;
        this.dragWatcher = dragWatcher;
        this.dragTime = 0;
    }

    /**
     * Copies play state, drag count and drag time out of qosInfo; run uses these copies, so a
     * later change is only seen after setPlayState or another bind.
     */
    public void bindQosInfo(QosInfo qosInfo)
    {
        this.qosInfo = qosInfo;
        this.playState = qosInfo.getPlayState();
        this.dragCount = qosInfo.getDragCount();
        this.dragTime = qosInfo.getDragTime();
    }

    @Override
    public void run()
    {
        try
        {
            // Resend path: skips the playing check and all rebuilding, refreshes sc, sds and st,
            // and returns before the buffer totals are reset, so they keep adding up until a
            // normal report goes out. Its nt is still null, which send writes as the text null.
            if (this.resendPending && this.lastReport != null)
            {
                this.lastReport.seekCountParam = ("" + this.bufferCount);//缓冲次数
                this.lastReport.sdsFlag = ("" + this.bufferDuration);//缓冲耗时
                this.lastReport.stParam = "300";
                sendReport(this.lastReport);//发送上报
                return;
            }

            Logger.log("实时在线");
            Logger.log("info = " + this.qosInfo.toString());
            // States outside isPlayingState log and skip the report.
            if (!isPlayingState())
            {
                Logger.log("未播放");
                return;
            }

            String plt = this.qosInfo.getPlatform();
            String A = "";
            String clientIp = "";
            String C = "";
            String D = "";
            String bwt = "";
            if (this.qosInfo != null)
            {
                if (this.qosInfo.getStreamInfo() != null)
                {
                    // Stream info, when present, supplies A ("2" for type 4, otherwise "0") and
                    // the view, source, channel and IP values; otherwise those come straight from
                    // qosInfo.
                    A = Integer.valueOf(this.qosInfo.getStreamInfo().getType()).intValue() == 4 ? "2" : "0";
                    bwt = this.qosInfo.getStreamInfo().getViewId();
                    C = this.qosInfo.getStreamInfo().getSourceCode();
                    D = this.qosInfo.getStreamInfo().getChannelName();
                    clientIp = this.qosInfo.getStreamInfo().getClientIp();
                }
                else
                {
                    A = this.qosInfo.getStreamType();
                    bwt = this.qosInfo.getBandwidthTime();
                    C = this.qosInfo.getSourceCode();
                    D = this.qosInfo.getChannelName();
                    clientIp = this.qosInfo.getClientIp();
                }
            }

            String E = this.qosInfo.getMediaType();
            String F = this.qosInfo.getMediaName();
            String vvid = "";
            String streamId = "";
            String p = "";
            String ver = "";
            String tec = "";
            String sectionId = "";

            String y5Flag = "";
            String nt = "";
            String lt = "0";//加载时长
            String ilt = "0";

            String dc = "";//拖拽次数
            String dst = "";//拖拽耗时

            String tunnel = "";
            String st = "";

            String ft = "";
            String romver = "";
            String romchannel = "";
            String swtype = "";
            String controlmode = "";
            String serial = "";
            String devicetype = "";
            String apkName = "";
            String userType = "";
            String appId = "";
            String traceId = "";

            vvid = this.qosInfo.getViewId();
            streamId = this.qosInfo.getStreamId();
            y5Flag = this.qosInfo.getY5Flag();
            tec = this.qosInfo.getTechType();
            sectionId = this.qosInfo.getSectionId();
            // Current time in whole seconds, e.g. 12345678 ms gives "12345".
            String G = String.valueOf(System.currentTimeMillis() / 1000L);

            // An explicit version wins; otherwise the app's versionName is read once and cached.
            if (!TextUtils.isEmpty(this.qosInfo.getVersion()))
            {
                ver = this.qosInfo.getVersion();
            }
            else
            {
                ver = readAppVersion(this.context);
            }

            int bufferEventNum = this.playState;
            if (this.playState == 8)
            {
                bufferEventNum = 8;
            }
            // Maps the play state to status p: 0 to "1", 701 to "2", 7 or 11 to "4", 8 to "3", 10
            // or 5 to "5", and 702 to "4" unless the previous code was "3". Any other state keeps
            // the previous code.
            if (bufferEventNum == 0)
            {
                this.statusCode = "1";
            }
            else if (bufferEventNum == 701)
            {
                this.statusCode = "2";
            }
            else if ((bufferEventNum == 7) || (bufferEventNum == 11))
            {
                this.statusCode = "4";
            }
            else if (bufferEventNum == 8)
            {
                this.statusCode = "3";
            }
            else if ((bufferEventNum == 10) || (bufferEventNum == 5))
            {
                this.statusCode = "5";
            }
            else if ((!"3".equals(this.statusCode)) && (bufferEventNum == 702))
            {
                this.statusCode = "4";
            }

            // firstReport forces status "1" and st 0 and is used up here, before the platform
            // check, so it is consumed even if that check throws.
            if (this.firstReport)
            {
                this.statusCode = "1";
                this.firstReport = false;
                this.reportState = 0;
            }
            else if (this.reportState != 300)
            {
                this.reportState = 300;
            }
            Logger.log("p =" + this.statusCode + ", mPlayStatus=" + this.playState + ", mQosInfo.getPlayState=" + this.qosInfo.getPlayState());

            tunnel = this.qosInfo.getTunnel();

            ft = this.qosInfo.getFrameTime();
            romver = this.qosInfo.getRomVersion();
            romchannel = this.qosInfo.getRomChannel();
            swtype = this.qosInfo.getSwitchType();
            controlmode = this.qosInfo.getControlMode();
            serial = this.qosInfo.getSerial();
            devicetype = this.qosInfo.getDeviceType();
            apkName = this.qosInfo.getApkName();
            userType = this.qosInfo.getUserType();
            appId = this.qosInfo.getAppId();
            traceId = this.qosInfo.getTraceId();

            // The outer catch logs this, and no report is sent.
            if (plt == null)
            {
                throw new RuntimeException("plt is null");
            }

            // Endpoint.path is static and read by QosReporter.send to build the URL, so it must be
            // set before the send below.
            if (plt.equals("atv"))
            {
                Endpoint.path = "dol_launcher2";
            }
            else
            {
                Endpoint.path = "smart";
            }

            // The locals feed the constructor by position: streamId goes to "B", clientIp to "ci", G
            // becomes playerPage and statusCode becomes playerKey ("p"). This
            // stored copy carries null sc, sds and nt.
            this.lastReport = new QosReporter.ReportParams(plt, A, streamId, vvid, C, D,
                    E, F, G, this.statusCode, ver, y5Flag,
                    tunnel, "" + this.reportState,
                    null, null, null, clientIp, "0", "0", "0", "0", tec, ft, bwt,
                    romver, romchannel, swtype, controlmode, serial, devicetype,
                    apkName, userType, appId, traceId, sectionId);

            String sc = "0";
            String sds = "0";
            Logger.log("OnlineTask.run: molWatcher.lastDragCount=" + this.dragWatcher.lastDragCount + ", molWatcher.lastDragTime=" + this.dragWatcher.lastDragTime);
            // Drag values go out as deltas since the previous run, with negatives clamped to 0.
            // Example: dragCount 5 with lastDragCount 3 gives dc 2, and lastDragCount is then set
            // to 5.
            int diffDragCount = this.dragCount - this.dragWatcher.lastDragCount;
            long diffDragTime = this.dragTime - this.dragWatcher.lastDragTime;
            Logger.log("OnlineTask.run: dc=" + diffDragCount + ", dst=" + diffDragTime + ", seekCount=" + this.dragCount + ", seekBuffTime=" + this.dragTime);
            if (diffDragCount < 0)
            {
                diffDragCount = 0;
            }
            if (diffDragTime < 0L)
            {
                diffDragTime = 0L;
            }
            this.dragWatcher.lastDragCount = this.dragCount;
            this.dragWatcher.lastDragTime = this.dragTime;

            // the first playing report carries the initial load time once
            if ((!this.dragWatcher.reported) && ("1".equals(this.statusCode)))
            {
                // Sends endTime minus startTime as lt, e.g. 1000 and 1850 give "850", with ilt
                // "1"; lastReport gets the same values so a resend carries them.
                this.dragWatcher.reported = true;
                lt = (this.dragWatcher.endTime - this.dragWatcher.startTime) + "";
                if ("0".equals(lt))
                {
                    lt = "0";
                }
                this.lastReport.loadTime = ("" + (this.dragWatcher.endTime - this.dragWatcher.startTime));
                this.lastReport.initLoadTime = "1";
                ilt = "1";
            }

            Logger.log("bufferDuration=" + this.bufferDuration + ", bufferCount =" + this.bufferCount);
            // A negative buffer total leaves sds at "0"; sc is always the raw count.
            if (this.bufferDuration >= 0L)
            {
                sds = this.bufferDuration + "";
            }
            sc = this.bufferCount + "";

            p = this.statusCode;
            st = this.reportState + "";
            nt = NetworkUtils.getNetworkType(this.context);
            dc = diffDragCount + "";
            dst = diffDragTime + "";

            // Unlike lastReport, this copy carries the buffer totals, network type and drag
            // deltas.
            sendReport(new QosReporter.ReportParams(plt, A, streamId, vvid, C, D,
                    E, F, G, p, ver, y5Flag, tunnel, st, sc, sds, nt, clientIp,
                    lt, ilt, dc, dst, tec, ft, bwt,
                    romver, romchannel, swtype, controlmode, serial, devicetype,
                    apkName, userType, appId, traceId, sectionId));

            // Totals reset only after a normal send, so each report covers the buffering since the
            // previous one.
            this.bufferDuration = 0L;
            this.bufferCount = 0;
            this.dragWatcher.reset();
        }
        catch (Exception e)
        {
            // Failures are only logged; if one happens before the send, the buffer totals are kept
            // for the next run.
            Logger.log(e + "");
        }
    }

    private void sendReport(QosReporter.ReportParams params)
    {
        // send does blocking network I/O on the calling thread, so run must stay off the main
        // thread.
        QosReporter qosReporter = new QosReporter();
        qosReporter.send(params);
    }

    public void setPlayState(int playState)
    {
        this.playState = playState;
    }

    /**
     * Adds one buffering episode: start 2000 and end 2600 add 1 to the count and 600 to the
     * duration. The difference is cast to int first, so a span beyond the int range wraps before
     * being added.
     */
    public void onBufferingEnd(long bufferingStart, long endTime)
    {
        this.bufferCount += 1;
        this.bufferDuration += (int) (endTime - bufferingStart);
        Logger.log("endTime=" + endTime + ", bufferingStart =" + bufferingStart + ", bufferDuration = " + this.bufferDuration);
    }

    public void setMonitor(PlayerMonitor monitor)
    {
        this.monitor = monitor;
    }

    /**
     * Reads versionName only while the cache is empty; a null context or a failed lookup returns
     * null, and a later call tries again.
     */
    private String readAppVersion(Context context)
    {
        if ((appVersion == null) && (context != null))
        {
            try
            {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (Exception e)
            {
                Logger.log(e.toString(), e);
            }
        }
        return appVersion;
    }

    public boolean isPlayingState()
    {
        Logger.log("mPlayStatus = " + this.playState);
        return (this.playState == 0) || (this.playState == 7) || (this.playState == 8) || (this.playState == 11) || (this.playState == 701) || (this.playState == 702);
    }
}
