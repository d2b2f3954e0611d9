/*
 * Keeps three append-only text files in a "logs" folder under the app's files directory and
 * returns their contents for upload, each line prefixed with TimeUtil's date-time. Exception lines
 * collect in a shared StringBuilder guarded by its own lock, and reads add whatever is still
 * pending. The queued paths write through a single-thread executor, so their writes land in call
 * order, while the crash path writes directly. Every append and read holds the class lock.
 */
package com.quavinia.base.manager;

import android.content.Context;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.util.FileUtils;
import com.quavinia.base.util.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Three local logs that the feedback upload sends (PlayReportManager.uploadLog): play exceptions,
 * autostart/favourite events and crashes. Exception lines are buffered and written by
 * flushExceptions (or when the buffer grows); the others are written at once. Each file keeps
 * its last {@value #MAX_FILE_SIZE} bytes.
 */
public class ErrorLogManager {
    /**
     * A file that passes 131072 bytes after a write is cut to its newest 65536 bytes.
     */
    private static final int MAX_FILE_SIZE = 128 * 1024;
    /**
     * Counted in StringBuilder chars, not bytes: the line that takes the buffer past 16384 chars
     * triggers a flush.
     */
    private static final int MAX_BUFFER = 16 * 1024;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String FILE_EXCEPTION = "log_exception.txt";
    private static final String FILE_AUTO_START = "log_autostart.txt";
    private static final String FILE_ERROR = "log_error.txt";

    private static ErrorLogManager instance;

    public static ErrorLogManager getInstance() {
        if (instance == null) {
            synchronized (ErrorLogManager.class) {
                if (instance == null) {
                    instance = new ErrorLogManager();
                }
            }
        }
        return instance;
    }

    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final StringBuilder exceptionBuffer = new StringBuilder();

    private ErrorLogManager() {
    }

    private static String line(String msg) {
        return TimeUtil.getDateTime() + " " + msg + "\n";
    }

    /** Buffers one exception line; the buffer is written when it grows past its limit. */
    public void logException(String msg) {
        boolean full;
        synchronized (exceptionBuffer) {
            exceptionBuffer.append(line(msg));
            full = exceptionBuffer.length() > MAX_BUFFER;
        }
        // The flush runs after the lock is released; lines that other threads add before its
        // snapshot go out with it, and later lines wait for the next flush.
        if (full) {
            flushExceptions();
        }
    }

    /** Writes the buffered exception lines to their file. */
    public void flushExceptions() {
        final String text;
        synchronized (exceptionBuffer) {
            // The snapshot and the clear happen together under the lock, so each buffered line is
            // queued exactly once; an empty buffer queues nothing.
            if (exceptionBuffer.length() == 0) return;
            text = exceptionBuffer.toString();
            exceptionBuffer.setLength(0);
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                append(FILE_EXCEPTION, text);
            }
        });
    }

    public void logAutoStart(String msg) {
        final String text = line(msg);
        writer.execute(new Runnable() {
            @Override
            public void run() {
                append(FILE_AUTO_START, text);
            }
        });
    }

    /**
     * Written on the calling thread: the crash handler ends the process right after this call.
     * The buffered exception lines go first.
     */
    public synchronized void logError(String msg) {
        // Drains only the buffer; lines already handed to the writer executor are not waited for.
        String pending;
        synchronized (exceptionBuffer) {
            pending = exceptionBuffer.toString();
            exceptionBuffer.setLength(0);
        }
        if (pending.length() > 0) {
            append(FILE_EXCEPTION, pending);
        }
        append(FILE_ERROR, line(msg));
    }

    /** The exception log, including lines not yet written. */
    public String readException() {
        String pending;
        synchronized (exceptionBuffer) {
            pending = exceptionBuffer.toString();
        }
        return read(FILE_EXCEPTION) + pending;
    }

    public String readAutoStart() {
        return read(FILE_AUTO_START);
    }

    public String readError() {
        return read(FILE_ERROR);
    }

    private static File logFile(String name) {
        try {
            Context context = BaseApplication.getContext();
            File dir = new File(context.getFilesDir(), "logs");
            // A folder that cannot be created yields null, so append drops the text and read
            // returns an empty string.
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            return new File(dir, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Being static and synchronized keeps the executor thread and a crash-time logError from
     * interleaving bytes or trimming a file during another write or read.
     */
    private static synchronized void append(String name, String text) {
        File file = logFile(name);
        if (file == null) return;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            out.write(text.getBytes(UTF8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
        // Trimming after the write lets a file exceed the cap until this check. A failed write
        // still runs the check on what is already on disk.
        if (file.length() > MAX_FILE_SIZE) {
            trim(file);
        }
    }

    /** Keeps the newest half of the file, starting at a line break. */
    private static void trim(File file) {
        RandomAccessFile raf = null;
        byte[] tail;
        try {
            raf = new RandomAccessFile(file, "r");
            long keep = MAX_FILE_SIZE / 2;
            // Runs only once the length exceeds MAX_FILE_SIZE, so this offset is positive; a
            // 131100-byte file seeks to 65564 and reads the last 65536 bytes.
            raf.seek(raf.length() - keep);
            tail = new byte[(int) keep];
            raf.readFully(tail);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            close(raf);
        }
        int start = 0;
        // Skips the partial line at the cut: if the first newline is at index 40, bytes from 41 on
        // are kept. A newline byte never occurs inside a UTF-8 multi-byte sequence, so the kept
        // text starts on a whole character. With no newline at all, the file is emptied.
        while (start < tail.length && tail[start] != '\n') {
            start++;
        }
        start = Math.min(start + 1, tail.length);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            out.write(tail, start, tail.length - start);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    private static synchronized String read(String name) {
        File file = logFile(name);
        if (file == null || !file.exists()) return "";
        return FileUtils.readFileToString(file.getAbsolutePath());
    }

    /**
     * Close errors are printed and swallowed.
     */
    private static void close(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
