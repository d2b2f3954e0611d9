package com.cyviria.ppcore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the head of an HTTP stream on a thread of its own to check that the source delivers,
 * and hands the player the stream URL. A URL in the "m3u8://" form (see M3U8Download) is an HLS
 * playlist: the playlist (first variant of a master playlist) is read, then its segments. Other
 * schemes than http(s) can't be read here and go to the player as they are.
 */
public class TsDownload extends BaseDownload {
    /** Bytes read before the stream counts as fully buffered (progress 100). */
    private static final int PREBUFFER = 512 * 1024;
    /**
     * Used as both the connect and the read timeout of every request, in ms.
     */
    private static final int TIMEOUT = 8000;

    /**
     * Set only by release(); each read loop checks it, and a failure after it is not printed.
     */
    private volatile boolean mStopped = false;
    /**
     * Turns true on the first 2xx answer, or at once for a scheme that can't be read here;
     * prepare2 returns it.
     */
    private volatile boolean mConnected = false;
    private volatile int mProgress = 0;
    private volatile int mRate = 0;
    private volatile int mDuration = 0;
    /**
     * The request in flight, kept so release() can disconnect it from its own thread; the worker
     * clears it when it ends.
     */
    private volatile HttpURLConnection mConnection;
    private String mPlayUrl;
    private Thread mThread;

    public TsDownload() {
        // Subclass constructors run after this one, so their setType replaces 3.
        setType(3);
    }

    @Override
    public void start(String url) {
        mSrcUrl = url;
        final boolean playlist = url.startsWith("m3u8://");
        mPlayUrl = playlist ? "http://" + url.substring("m3u8://".length()) : url;
        // No worker starts here: the source counts as ready and fully buffered at once.
        if (!mPlayUrl.startsWith("http://") && !mPlayUrl.startsWith("https://")) {
            mConnected = true;
            mProgress = 100;
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (playlist) {
                        readPlaylist(mPlayUrl);
                    } else {
                        readStream(mPlayUrl, 0, 100);
                    }
                } catch (Exception e) {
                    // release() disconnects the connection, which makes the worker's read throw;
                    // the flag keeps that expected failure out of the log.
                    if (!mStopped) {
                        e.printStackTrace();
                    }
                } finally {
                    mConnection = null;
                }
            }
        }, getClass().getSimpleName());
        mThread.start();
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (mHeader != null) {
            // Each line splits at its first ": "; a line without one, or starting with it, is
            // skipped.
            for (String line : mHeader.split("\r\n")) {
                int index = line.indexOf(": ");
                if (index > 0) {
                    conn.setRequestProperty(line.substring(0, index), line.substring(index + 2));
                }
            }
        }
        // Stored before getResponseCode blocks, so release() can cut off a request still waiting
        // for its answer.
        mConnection = conn;
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return conn;
    }

    private List<String> fetchLines(String url) throws IOException {
        HttpURLConnection conn = open(url);
        List<String> lines = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            // Checked after each line, so release() stops the read partway through the body.
            while ((line = reader.readLine()) != null && !mStopped) {
                line = line.trim();
                if (line.length() > 0) {
                    lines.add(line);
                }
            }
        } finally {
            conn.disconnect();
        }
        // A body whose first non-blank line lacks #EXTM3U is not a playlist.
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("no playlist: " + url);
        }
        return lines;
    }

    private void readPlaylist(String url) throws IOException {
        List<String> lines = fetchLines(url);
        // A master playlist: its first variant
        for (int i = 0; i < lines.size() - 1; i++) {
            // The bound size-1 keeps i+1 valid. From here on, url names the variant, so its
            // segment URIs resolve against it.
            if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
                url = new URL(new URL(url), lines.get(i + 1)).toString();
                lines = fetchLines(url);
                break;
            }
        }
        // The playlist answered, so the player may start; 10 leaves 10..100 for the segment reads.
        mConnected = true;
        mProgress = 10;
        List<String> segments = new ArrayList<>();
        List<Integer> durations = new ArrayList<>();
        int duration = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int index = value.indexOf(',');
                try {
                    // "#EXTINF:9.6,title" gives 9600 ms; an unreadable value gives 0.
                    duration = (int) (Float.parseFloat(index >= 0 ? value.substring(0, index) : value) * 1000);
                } catch (NumberFormatException e) {
                    duration = 0;
                }
            } else if (!line.startsWith("#")) {
                // The duration pending from the last #EXTINF goes with this URI and is reset, so a
                // URI without a tag gets 0.
                segments.add(new URL(new URL(url), line).toString());
                durations.add(duration);
                duration = 0;
            }
        }
        int read = 0;
        for (int i = 0; i < segments.size() && !mStopped && read < PREBUFFER; i++) {
            int bytes = readStream(segments.get(i), read, 10);
            // Only a segment that ends before the prebuffer fills adds its duration. With 300000
            // then 230000 bytes, the first adds and the second, passing 524288, doesn't.
            if (read + bytes < PREBUFFER) {
                mDuration += durations.get(i);
            }
            read += bytes;
        }
        if (!mStopped) {
            mProgress = 100;
        }
    }

    /**
     * Reads url until the prebuffer is full or the body ends; progress runs from base to 100.
     * Returns the bytes read.
     */
    private int readStream(String url, int alreadyRead, int base) throws IOException {
        HttpURLConnection conn = open(url);
        mConnected = true;
        long startMs = System.currentTimeMillis();
        int total = 0;
        try {
            InputStream input = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int size;
            // Both limits are checked before each read, so nothing more is read once the prebuffer
            // is full.
            while (!mStopped && alreadyRead + total < PREBUFFER && (size = input.read(buffer)) > 0) {
                total += size;
                // At least 1 ms, so a fast first chunk can't divide by zero.
                long elapsed = Math.max(1, System.currentTimeMillis() - startMs);
                mRate = (int) (total * 1000L / elapsed);
                // Base 10 with 262144 of 524288 bytes gives 10 + 90*262144/524288 = 55; with base
                // 100 the result is 100 from the first chunk.
                mProgress = base + (int) ((100L - base) * Math.min(PREBUFFER, alreadyRead + total) / PREBUFFER);
            }
            if (!mStopped && base == 0) {
                mProgress = 100;
            }
        } finally {
            conn.disconnect();
        }
        return total;
    }

    @Override
    public String getPlayUrl() {
        return mPlayUrl;
    }

    @Override
    public int getProgress() {
        return mProgress;
    }

    @Override
    public int getRate() {
        return mRate;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public boolean prepare2() {
        return mConnected;
    }

    @Override
    public void release() {
        // Set first, so the worker treats the failure caused by the disconnect below as a stop.
        mStopped = true;
        // Read once into a local, since the worker may clear the field meanwhile.
        HttpURLConnection conn = mConnection;
        if (conn != null) {
            conn.disconnect();
        }
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }
}
