/*
 * Every level writes to logcat under the class's simple name. i, w and e also call write, which
 * stamps the line with time, level and class and appends it through append. write and flush are
 * synchronized on the class, so lines from different threads do not mix. append does nothing when
 * there is no app context or external storage.
 */
package com.allalin.singleissuelibrary.extra;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.allalin.singleissuelibrary.ReaderApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and appends the lines of level info and above to the log file
 * <getExternalFilesDir(null)>/twixl-publisher.log, which the error screen attaches and "report a
 * problem" uploads. d() and the trace ed() go to logcat only.
 */
public class TMLog {

    public static final String LOG_FILE = "twixl-publisher.log";

    public static void d(Class<?> c, String msg) {
        Log.d(c.getSimpleName(), String.valueOf(msg));
    }

    /**
     * ed logs at verbose level.
     */
    public static void ed(Class<?> c, String msg) {
        Log.v(c.getSimpleName(), String.valueOf(msg));
    }

    public static void i(Class<?> c, String msg) {
        Log.i(c.getSimpleName(), String.valueOf(msg));
        write("I", c, msg);
    }

    public static void i(Class<?> c, String msg, Object o) {
        // The object is joined with a space, so null prints as "null".
        i(c, msg + " " + o);
    }

    public static void w(Class<?> c, String msg) {
        Log.w(c.getSimpleName(), String.valueOf(msg));
        write("W", c, msg);
    }

    public static void e(Class<?> c, String msg) {
        Log.e(c.getSimpleName(), String.valueOf(msg));
        write("E", c, msg);
    }

    public static void e(Class<?> c, Throwable t) {
        e(c, null, t);
    }

    public static void e(Class<?> c, String msg, Throwable t) {
        // Without a message only the stack trace is logged.
        e(c, (msg == null ? "" : msg + ": ") + Log.getStackTraceString(t));
    }

    private static synchronized void write(String level, Class<?> c, String msg) {
        append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + "/" + c.getSimpleName() + ": " + msg + "\n");
    }

    /**
     * Lines are written as they are logged; this makes sure the file exists before it is sent.
     */
    public static synchronized void flush() {
        // Appending nothing still creates the file when it is missing.
        append("");
    }

    private static void append(String text) {
        Context context = ReaderApplication.getAppContext();
        File dir = context == null ? null : context.getExternalFilesDir(null);
        if (dir == null) return;
        // The file is opened in append mode for each line and is never truncated here.
        try (FileWriter writer = new FileWriter(new File(dir, LOG_FILE), true)) {
            writer.write(text);
        } catch (IOException e) {
            // A write failure goes to logcat only, not back through e, which would try the file
            // again.
            Log.e(TMLog.class.getSimpleName(), "Could not write the log file", e);
        }
    }

    /**
     * Free and total bytes of the app's storage, logged and returned as one line.
     */
    public static String diskUsage() {
        Context context = ReaderApplication.getAppContext();
        // Without an app context the device's data directory is measured instead.
        File dir = context == null ? Environment.getDataDirectory() : context.getFilesDir();
        StatFs stat = new StatFs(dir.getPath());
        String usage = "Disk usage: " + stat.getAvailableBytes() + " bytes free of " + stat.getTotalBytes();
        i(TMLog.class, usage);
        return usage;
    }
}
