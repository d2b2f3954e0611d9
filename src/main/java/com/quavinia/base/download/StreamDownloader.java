package com.quavinia.base.download;

import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cyviria.ppcore.AvDownload;
import com.cyviria.ppcore.BaseDownload;
import com.cyviria.ppcore.ExoDownload;
import com.cyviria.ppcore.FlvDownload;
import com.cyviria.ppcore.IJKDownload;
import com.cyviria.ppcore.M3U8Download;
import com.cyviria.ppcore.PPSportDownload;
import com.cyviria.ppcore.PlayerDownload;
import com.cyviria.ppcore.RlpDownload;
import com.cyviria.ppcore.TsDownload;
import com.quavinia.base.activation.ActiveManager;
import com.quavinia.base.play.source.ChannelPlayParser;
import com.quavinia.base.play.source.CmvideoLiveResolver;
import com.quavinia.base.play.source.CntvUrlResolver;
import com.quavinia.base.play.source.CqtvUrlResolver;
import com.quavinia.base.play.source.DlbUrlResolver;
import com.quavinia.base.play.source.EduUrlResolver;
import com.quavinia.base.play.source.HljUrlResolver;
import com.quavinia.base.play.source.IptvUrlResolver;
import com.quavinia.base.play.source.IqiyiUrlResolver;
import com.quavinia.base.play.source.JxtvUrlResolver;
import com.quavinia.base.play.source.KankanParser;
import com.quavinia.base.play.source.LntvUrlResolver;
import com.quavinia.base.play.source.MgotLiveResolver;
import com.quavinia.base.play.source.MiguUrlResolver;
import com.quavinia.base.play.source.MytvParser;
import com.quavinia.base.play.source.NParser;
import com.quavinia.base.play.source.Pbp3Parser;
import com.quavinia.base.play.source.ProxyParser;
import com.quavinia.base.play.source.PptvParser;
import com.quavinia.base.play.source.ShopParser;
import com.quavinia.base.play.source.SignParser;
import com.quavinia.base.play.source.SourceParser;
import com.quavinia.base.play.source.SxtvParser;
import com.quavinia.base.play.source.TimeshiftParser;
import com.quavinia.base.play.source.UrlResolver;
import com.quavinia.base.play.source.YntvUrlResolver;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.Logger;
import com.quavinia.base.manager.AppConfigManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one source copy, one current download and at most one parser. The download may be replaced
 * once the parser reports a download type.
 */
public class StreamDownloader {
    /**
     * Set by start(); until then it is 0, so getElapsedTime() measures from boot.
     */
    private long startTimeMs;
    /**
     * Volatile so a release() on one thread is seen by the main-thread parse callback and by
     * startDownload().
     */
    private volatile boolean released = false;
    private boolean prepared = false;
    /**
     * Highest progress value seen, raised only as a side effect of getProgress().
     */
    private int maxProgress = 0;
    /**
     * Filled by buildHeaderString() with the raw, undecoded header values, keyed by header name.
     */
    private Map<String, String> headers = new HashMap<>();
    private UrlResolver parser;
    private LiveChannelSource source;
    public BaseDownload mDownload;
    private long timeShift;

    /**
     * Rejects a null source or empty URL outright; any later failure is only printed, leaving
     * mDownload and/or parser null.
     */
    public StreamDownloader(LiveChannelSource source, long timeShift) {

        if (source == null || TextUtils.isEmpty(source.getUrl())) {
            throw new NullPointerException("source 参数为空，无法创建下载器");
        }

        try {
            this.timeShift = timeShift;
            // Works on a copy, so the mode and parse-URL changes below do not touch the caller's
            // source object.
            this.source = source.copyNewData();
            Logger.info("StreamDownloader", "so:" + ActiveManager.getInstance().isActivated());
            // Unactivated installs are forced to mode 7 (IJKDownload) under the IJK player,
            // otherwise mode 6 (PlayerDownload). The scheme checks below can still override this.
            if (!ActiveManager.getInstance().isActivated()) {
                if (AppConfigManager.getInstance().getPlayerType() == AppConfigManager.PLAYER_TYPE_IJK) {
                    this.source.setMode(7);
                } else {
                    this.source.setMode(6);
                }

            }
            if (this.source.getUrl().startsWith("mytv://") || AppConfigManager.getInstance().getPlayerType() == AppConfigManager.PLAYER_TYPE_EXO) {
                if (HWInfoHelper.getInstance().usePlayerDownload()) {
                    this.source.setMode(6);
                } else {
                    this.source.setMode(8);
                }
            }
            if (this.source.getUrl().startsWith("jylb://")) {
                if (HWInfoHelper.getInstance().usePlayerDownload()) {
                    this.source.setMode(6);
                } else {
                    this.source.setMode(8);
                }
            }
            // The source must be assigned before createParser(), because isNonHttpUrl() reads
            // this.source rather than the URL argument. Both calls run buildHeaderString(), so the
            // header map is written twice with the same keys.
            mDownload = createDownload(this.source.getUrl(), this.source.getMode(), this.source.getHeaderList());
            parser = createParser(this.source.getUrl(), buildHeaderString(this.source.getHeaderList()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the resolver's output stored as parse URL and falls back to the raw source URL. It
     * returns an empty string when there is no usable URL.
     */
    private String resolveUrl() {

        if (source == null || TextUtils.isEmpty(source.getUrl())) {
            return "";
        }

        if (!TextUtils.isEmpty(source.getParseUrl())) {
            return source.getParseUrl();
        }

        if (!TextUtils.isEmpty(source.getUrl())) {
            return source.getUrl();
        }

        return "";
    }

    private boolean isNonHttpUrl() {
        String url = source.getUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return !url.startsWith("http://");
    }

    /**
     * Starts the current download with the resolved URL; it does nothing after release() or when
     * no URL is available.
     */
    private void startDownload() {

        if (released) {
            return;
        }

        try {
            String url = resolveUrl();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            mDownload.setSrcUrl(url);
            mDownload.start(url);

            // Only these four player-backed download types get their player progress set to 33.
            if (mDownload instanceof PlayerDownload) {
                ((PlayerDownload) mDownload).setPlayerProgress(33);
            } else if (mDownload instanceof IJKDownload) {
                ((IJKDownload) mDownload).setPlayerProgress(33);
            } else if (mDownload instanceof PPSportDownload) {
                ((PPSportDownload) mDownload).setPlayerProgress(33);
            } else if (mDownload instanceof ExoDownload) {
                ((ExoDownload) mDownload).setPlayerProgress(33);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous path used when a parser exists: resolve off the main thread, then start the
     * download on the main thread.
     */
    private void parseAndStart() {

        if (released) {
            return;
        }

        if (source == null) {
            return;
        }

        // Cleared first so a stale parse URL from an earlier run cannot be used while the new
        // resolution is pending.
        source.setParseUrl(null);

        Observable.just(source.getUrl())
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String s) {
                        // Observable.just() rejects null, so a null resolve result goes to
                        // onError, which does nothing, and no download starts.
                        return Observable.just(parser.resolve(s));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        try {
                            // An empty resolve result also ends here without starting any
                            // download.
                            if (TextUtils.isEmpty(s)) {
                                return;
                            }
                            // Parser result may carry a download type: "dlType:<type>dlUrl:<url>"
                            if (s.startsWith("dlType:")) {
                                String dlType = s.substring(0, s.indexOf("dlUrl:"));
                                int tp = Integer.valueOf(dlType.replace("dlType:", ""));
                                String dlUrl = s.substring(s.indexOf("dlUrl:") + "dlUrl:".length());
                                // The same activation rule as in the constructor overrides the
                                // parser's requested type.
                                if (!ActiveManager.getInstance().isActivated()) {
                                    if (AppConfigManager.getInstance().getPlayerType() == AppConfigManager.PLAYER_TYPE_IJK) {
                                        tp = 7;
                                    } else {
                                        tp = 6;
                                    }
                                }
                                mDownload = createDownload(source.getUrl(), tp, source.getHeaderList());
                                source.setParseUrl(dlUrl);
                            } else {
                                source.setParseUrl(s);
                            }
                            // startDownload() checks the released flag, so a result arriving after
                            // release() starts nothing.
                            startDownload();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Returns the parser's error URL, or an empty string when no parser was created.
     */
    public String getCurrentTask() {

        if (parser != null) {
            return parser.getErrorUrl();
        }

        return "";
    }

    public long getElapsedTime() {
        return SystemClock.elapsedRealtime() - startTimeMs;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public String getPlayUrl() {

        if (mDownload == null) {
            return "";
        }

        return mDownload.getPlayUrl();
    }

    /**
     * Returns 1 when no download object exists.
     */
    public int getType() {

        if (mDownload != null) {
            return mDownload.getType();
        }

        return 1;
    }

    /**
     * Returns 0 after release() or without a download; otherwise it also raises maxProgress when
     * the current value is higher.
     */
    public int getProgress() {

        if (mDownload == null || released) {
            return 0;
        }

        int progress = mDownload.getProgress();
        if (maxProgress < progress) {
            maxProgress = progress;
        }
        return progress;
    }

    /**
     * Returns 0 after release() or when no download exists.
     */
    public int getRate() {

        if (mDownload == null || released) {
            return 0;
        }

        return mDownload.getRate();
    }

    /**
     * Returns the parser's error detail, or an empty string without a parser.
     */
    public String getParseMessage() {

        if (parser != null) {
            return parser.getErrorDetail();
        }

        return "";
    }

    public LiveChannelSource getSource() {
        return source;
    }

    public long getSourceStartTime() {

        if (source == null) {
            return 0L;
        }

        return source.getStartTime();
    }

    public String getSourceType() {

        if (source == null) {
            return "";
        }

        return source.getSourceType();
    }

    public String getRealPlayUrl() {
        if (source == null) {
            return "";
        }
        return source.getRealPlayUrl();
    }


    /**
     * True only when a parser exists and its isErrorReported() returns true.
     */
    public boolean isParseReady() {

        if (parser != null) {
            return parser.isErrorReported();
        }

        return false;
    }

    /**
     * A successful prepare2() result is cached and not repeated. A false result is tried again on
     * the next call.
     */
    public boolean prepare() {


        if (mDownload == null || released) {
            return false;
        }

        if (!prepared) {
            prepared = mDownload.prepare2();
        }

        return prepared;
    }

    /**
     * Sets the flag before cancelling, so a parse callback already in flight stops at
     * startDownload().
     */
    public void release() {
        try {
            released = true;
            if (parser != null) {
                parser.cancel();
            }

            if (mDownload != null) {
                mDownload.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the start time, then takes the asynchronous parse path when a parser exists,
     * otherwise starts directly with the source URL.
     */
    public void start() {
        startTimeMs = SystemClock.elapsedRealtime();
        if (parser != null) {
            parseAndStart();
        } else {
            startDownload();
        }
    }

    /**
     * Returns 0 after release() or when no download exists.
     */
    public int getDuration() {

        if (mDownload == null || released) {
            return 0;
        }

        return mDownload.getDuration();
    }

    /**
     * Returns -1 when no parser exists, otherwise the parser's error code.
     */
    public int getParseStatus() {

        if (parser != null) {
            return parser.getErrorCode();
        }

        return -1;
    }

    /**
     * Returns the parser's error message, or an empty string without a parser.
     */
    public String getParseInfo() {

        if (parser != null) {
            return parser.getErrorMessage();
        }

        return "";
    }


    /**
     * 创建下载器
     */
    public BaseDownload createDownload(String url, int type, List<LiveChannelSource.SourceHeader> headers) {

        BaseDownload download = null;

        try {
            if (!TextUtils.isEmpty(url) && url.startsWith("cntv3://") && timeShift > 0) {
                download = new FlvDownload();
            } else if (!TextUtils.isEmpty(url) && url.startsWith("PPTV://")) {
                download = new PlayerDownload();
            } else if (!TextUtils.isEmpty(url) && url.startsWith("pbp3://")) {
                download = new RlpDownload();
            } else if (type == 88) {
                download = new PPSportDownload();
            } else {
                switch (type) {
                    case 1: {
                        download = new M3U8Download();
                        break;
                    }
                    case 2: {
                        download = new FlvDownload();
                        break;
                    }
                    case 3: {
                        download = new TsDownload();
                        break;
                    }
                    case 4: {
                        download = new AvDownload();
                        break;
                    }
                    case 5: {
                        download = new RlpDownload();
                        break;
                    }
                    case 6: {
                        download = new PlayerDownload();
                        break;
                    }
                    case 7: {
                        download = new IJKDownload();
                        break;
                    }
                    case 8: {
                        download = new ExoDownload();
                        break;
                    }
                    default: {
                        download = new M3U8Download();
                        break;
                    }
                }
            }

            // The header is set only when at least one entry has a non-empty key.
            String header = buildHeaderString(headers);
            if (!TextUtils.isEmpty(header)) {
                download.setHeader(header);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return download;
    }

    /**
     * Builds one "Key: value\r\n" line per entry with the value URL-decoded. For example, Referer
     * "a%20b" gives "Referer: a b\r\n", while the header map keeps "a%20b". Null entries and empty
     * keys are skipped, and a decoding failure returns an empty string.
     */
    private String buildHeaderString(List<LiveChannelSource.SourceHeader> headers) {
        try {
            if (headers == null || headers.isEmpty()) {
                return "";
            }
            StringBuilder hs = new StringBuilder();
            for (LiveChannelSource.SourceHeader h : headers) {
                if (h == null || TextUtils.isEmpty(h.getKey())) {
                    continue;
                }
                hs.append(h.getKey()).append(": ").append(URLDecoder.decode(h.getValue())).append("\r\n");
                this.headers.put(h.getKey(), h.getValue());
            }
            return hs.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 创建解析器
     */
    @Nullable
    public UrlResolver createParser(String url, String header) {

        if (TextUtils.isEmpty(url) || !isNonHttpUrl()) {
            return null;
        }

        try {
            UrlResolver parser = null;
            Logger.info("StreamDownloader", "url:" + url);
            if (url.startsWith(CqtvUrlResolver.scheme)) {
                parser = new CqtvUrlResolver(header);
            } else if (url.startsWith("source://")) {
                parser = new SourceParser(header);
            } else if (url.startsWith(SignParser.scheme)) {
                parser = new SignParser(header);
            } else if (url.startsWith("PPTV://")) {
                parser = new PptvParser();
            } else if (url.startsWith(ShopParser.scheme)) {
                parser = new ShopParser();
            } else if (url.startsWith(IptvUrlResolver.scheme)) {
                parser = new IptvUrlResolver();
            } else if (url.startsWith("dlb://")) {
                parser = new DlbUrlResolver();
            } else if (url.startsWith("cntv4://")) {
                parser = new CntvUrlResolver();
            } else if (url.startsWith("pbp3://")) {
                parser = new Pbp3Parser();
            } else if (url.startsWith(TimeshiftParser.scheme)) {
                parser = new TimeshiftParser(header);
            } else if (url.startsWith(JxtvUrlResolver.scheme)) {
                parser = new JxtvUrlResolver(header);
            } else if (url.startsWith(SxtvParser.scheme)) {
                parser = new SxtvParser(header);
            } else if (url.startsWith("yntv://")) {
                parser = new YntvUrlResolver();
            } else if (url.startsWith("migu://")) {
                parser = new MiguUrlResolver();
            } else if (url.startsWith("mgot://")) {
                parser = new MgotLiveResolver(header);
            } else if (url.startsWith(HljUrlResolver.scheme)) {
                parser = new HljUrlResolver(header);
            } else if (url.startsWith("migutwo://")) {
                parser = new CmvideoLiveResolver();
            } else if (url.startsWith("lntv://")) {
                parser = new LntvUrlResolver();
            } else if (url.startsWith(ProxyParser.scheme)) {
                parser = new ProxyParser(header);
            } else if (url.startsWith(IqiyiUrlResolver.scheme)) {
                parser = new IqiyiUrlResolver(header);
            } else if (url.startsWith(KankanParser.scheme)) {
                parser = new KankanParser(header);
            } else if (url.startsWith(NParser.scheme)) {
                parser = new NParser();
            } else if (url.startsWith("ntvbus://")) {
                parser = new ChannelPlayParser();
            } else if (url.startsWith("mytv://")) {
                parser = new MytvParser();
            } else if (url.startsWith("jylb://")) {
                parser = new EduUrlResolver(header);
            }
            // The time shift passed to the constructor becomes the resolver's start time.
            if (parser != null) {
                parser.setStartTime(timeShift);
            }
            return parser;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
