/*
 * Reads the publisher version and build from ReaderApplication.properties, with "1.0" and "1" as
 * fallbacks. It also compares the version that built the publication with the reader's own.
 * showVersionWarningIfNeeded turns both into comparable integers through versionsFromString and
 * logs a longer notice when the reader is older.
 */
package com.allalin.singleissuelibrary.util;

import android.app.AlertDialog;

import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.extra.TMLog;

public class VersionUtil {
    /**
     * Read by showVersionWarningIfNeeded and cleared by resetDidShow; while it is true the check
     * is skipped.
     */
    private static boolean didShow = false;
    private static final String TWIXL_PUBLISHER_VERSION = "twixlPublisherVersion";
    private static final String TWIXL_PUBLISHER_BUILD = "twixlPublisherBuild";

    private static AlertDialog versionDialog;

    public static String getTwixlPublisherVersion() {
        // String.valueOf turns a missing property (null) into the text "null", which is why that
        // text is tested below along with the empty string.
        String version = String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_VERSION));

        if (version == null || version.isEmpty() || version.equalsIgnoreCase("null")) {
            return "1.0";
        } else return version;
    }

    public static String getTwixlPublisherBuild() {
        String build = String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_BUILD));

        if (build == null || build.isEmpty() || build.equalsIgnoreCase("null")) {
            return String.valueOf(1);
        } else return build;
    }

    public static void showVersionWarningIfNeeded() {
        TMLog.ed(VersionUtil.class, "showVersionWarningIfNeeded");

        // Without the reader version property there is nothing to compare against, so the check is
        // skipped.
        if (didShow || !ReaderApplication.properties.containsKey(TWIXL_PUBLISHER_VERSION)) {
            return;
        }

        String publisherVersion = TwixlReaderAndroidActivity.publicationsettings.getVersion();
        String readerVersion = String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_VERSION));

        // Example: publication "7.2" and reader "7.1" give 70000002 and 70000001, so the reader is
        // older and the two-line notice is logged.
        if (!diffVersion(publisherVersion, readerVersion)) {
            TMLog.i(VersionUtil.class, "Publication is created with Twixl Publisher " + publisherVersion);
            return;
        }

        TMLog.i(VersionUtil.class, "Publication is created with Twixl Publisher " + publisherVersion + " while the reader is " + readerVersion);
        TMLog.i(VersionUtil.class, "Not all interactive features might work as expected");
    }

    private static boolean diffVersion(String publisherVersion, String readerVersion) {
        TMLog.ed(VersionUtil.class, "diffVersion");
        // A publication without a version never counts as newer than the reader.
        if (publisherVersion == null || publisherVersion.isEmpty()) return false;

        int pubversion = versionsFromString(publisherVersion);
        int readerversion = versionsFromString(readerVersion);

        // A one-part reader version such as "7" becomes -1, so it counts as older than any
        // two-part publication version.
        return readerversion < pubversion;
    }

    /**
     * Keeps major and minor and drops the "-suffix" and any patch part. Example: "7.2-b3" becomes
     * "7000" + "0002", which is 70000002. Fewer than two parts gives -1. Non-numeric parts throw
     * NumberFormatException. Ordering holds while the minor part is 0 to 9999, so that it fits
     * four digits.
     */
    private static int versionsFromString(String version) {
        TMLog.ed(VersionUtil.class, "versionsFromString");
        String[] parts;
        if (version.contains("-")) {
            parts = version.split("-")[0].split("\\.");
        } else {
            parts = version.split("\\.");
        }

        if (parts.length >= 2) {
            int major = Integer.parseInt(parts[0]) * 1000;
            int minor = Integer.parseInt(parts[1]);

            return Integer.parseInt(String.format("%04d", major) + String.format("%04d", minor));
        } else {
            return -1;
        }
    }

    public static boolean isShowing() {
        // False while no dialog is held.
        return versionDialog != null && versionDialog.isShowing();
    }

    public static void resetDidShow() {
        TMLog.ed(VersionUtil.class, "resetDidShow");
        // Clearing the flag lets the next showVersionWarningIfNeeded call run its check again.
        didShow = false;

        if (versionDialog != null)
            versionDialog.dismiss();
    }
}
