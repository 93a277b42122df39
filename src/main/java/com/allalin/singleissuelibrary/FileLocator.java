/*
 * Resolves every file path from one cached base folder. That folder is rebuilt and created
 * whenever ReaderApplication.appType names a different folder than the cached one, so a switch of
 * app type moves all lookups. reset drops the cache so the next lookup rebuilds it.
 */
package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/**
 * Where files live. Each app type has its base folder in app storage: the kiosk root for the store,
 * the copied magazine/ assets for a bundled issue. Publication-relative paths resolve against the
 * base plus ReaderApplication.subPath, the folder of the open publication (empty for a bundled
 * issue); "" gives the base folder itself.
 */
public class FileLocator {

    private static File baseFolder;

    /**
     * The page, size and transparency say which rendering of the file is wanted; the file itself
     * is the same for all.
     */
    public static File getPathForUrl(String url, Context context, int page, int width, int height, boolean transparency) {
        File base = getBaseFolder(context);
        // A null or empty url gives the base folder itself, without subPath.
        if (url == null || url.isEmpty()) return base;
        // With appType library, subPath "pub/" and url "img/a.png", this gives
        // <files>/library/pub/img/a.png.
        return new File(new File(base, ReaderApplication.subPath), url);
    }

    private static synchronized File getBaseFolder(Context context) {
        if (baseFolder == null || !baseFolder.getName().equals(ReaderApplication.appType.name())) {
            // Without a context, it falls back to the context saved in ReaderApplication.onCreate.
            Context app = context != null ? context.getApplicationContext() : ReaderApplication.getAppContext();
            baseFolder = new File(app.getFilesDir(), ReaderApplication.appType.name());
            baseFolder.mkdirs();
        }
        return baseFolder;
    }

    /**
     * The folder for PDFs downloaded from publication links.
     */
    public static File getPdfPath() {
        return new File(ReaderApplication.getAppContext().getFilesDir(), "pdf");
    }

    public static File getpathForPdf(String fileName) {
        return new File(getPdfPath(), fileName);
    }

    /**
     * A folder other apps can read, for files handed on in a share.
     */
    public static String getRootPathForSaving(Activity activity) {
        // getExternalFilesDir gives null when shared storage is unavailable; the internal files
        // folder is used in that case.
        File dir = activity.getExternalFilesDir(null);
        return (dir != null ? dir : activity.getFilesDir()).getPath();
    }

    public static synchronized void reset() {
        baseFolder = null;
    }
}
