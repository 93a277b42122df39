/*
 * Copies every file under the app's "magazine" asset folder into the local publication directory
 * on a background thread, then opens the single-issue screen. doInBackground first takes the
 * expected file count from the plist properties. When that value is negative, it walks the asset
 * tree to count the files, and then it walks the tree again to copy them. copyFileOrDir recurses
 * depth-first and creates each directory before its children. copyFile streams one asset and
 * publishes (files copied, total) as progress, and both walks share the asset manager and the two
 * counters.
 */
package com.allalin.singleissuelibrary.tasks;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsCopyTask extends AsyncTask<Void, Integer, Void> {
    private AssetManager assetManager;
    private Activity context;
    /**
     * Incremented once for each file fully written, and sent together with totalItems in every
     * progress update.
     */
    private int totalCopied;
    private int totalItems;

    public AssetsCopyTask(Activity context) {
        this.context = context;
        this.totalItems = 0;
        this.assetManager = context.getAssets();
    }

    @Override
    protected Void doInBackground(Void... param) {
        this.totalItems = PlistProperties.getAssetFileCount();
        if (this.totalItems < 0) {
            countTotalFiles("magazine");
        }
        TMLog.i(getClass(), "Extracting assets from magazine folder");
        copyFileOrDir("magazine");
        return null;
    }

    protected void onPostExecute(Void result) {
        ActivityLauncher.launchSingleIssue(this.context);
    }

    private void copyFileOrDir(String path) {
        TMLog.ed(getClass(), "copyFileOrDir");
        try {
            String[] assets = this.assetManager.list(path);
            // An empty listing is taken to mean a file rather than a folder, so the path is copied
            // instead of recursed into.
            if (assets.length == 0) {
                copyFile(path);
                return;
            }
            File dir = FileLocator.getPathForUrl(getSanitizedFilePathname(path), this.context, 0, 0, 0, false);
            // The top "magazine" folder maps onto the base directory and is not created. Deeper
            // folders are created before their entries are visited, so mkdir, which makes a single
            // level, finds its parent already made.
            if (!(dir.exists() || path.equals("magazine"))) {
                dir.mkdir();
            }
            for (String asset : assets) {
                copyFileOrDir(path + "/" + asset);
            }
        } catch (IOException ex) {
            TMLog.e(getClass(), "I/O Exception: " + ex);
        }
    }

    private void copyFile(String filename) {
        TMLog.ed(getClass(), "copyFile");
        try {
            // The target is the base directory plus the asset path without its "magazine/" prefix,
            // e.g. "magazine/issue/page.xml" is written to "<base>/issue/page.xml".
            String newFileName = FileLocator.getPathForUrl("", this.context, 0, 0, 0, false).toString() + "/" + getSanitizedFilePathname(filename);
            TMLog.i(getClass(), "Extracting: " + newFileName);
            InputStream in = this.assetManager.open(filename);
            BufferedInputStream is = new BufferedInputStream(in);
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(newFileName));
            byte[] buffer = new byte[32768];
            while (true) {
                int count = is.read(buffer);
                // Each read fills up to 32 KB of the buffer, and the first read that returns no
                // bytes ends the copy.
                if (count > 0) {
                    os.write(buffer, 0, count);
                } else {
                    is.close();
                    os.flush();
                    os.close();
                    this.totalCopied++;
                    publishProgress(this.totalCopied, this.totalItems);
                    return;
                }
            }
        } catch (Exception e) {
            TMLog.e(getClass(), e.getMessage());
        }
    }

    private void countTotalFiles(String path) {
        TMLog.ed(getClass(), "countTotalFiles");
        TMLog.i(getClass(), "Getting file count for: " + path);
        try {
            String[] assets = this.assetManager.list(path);
            if (assets.length == 0) {
                this.totalItems++;
                return;
            }
            for (String asset : assets) {
                // Entries whose names end in .png or .jpg, in any letter case, are skipped and add
                // nothing to the count.
                if (!(asset.toLowerCase().endsWith(".png") || asset.toLowerCase().endsWith(".jpg"))) {
                    countTotalFiles(path + "/" + asset);
                }
            }
        } catch (IOException ex) {
            TMLog.e(getClass(), "I/O Exception: " + ex);
        }
    }

    private String getSanitizedFilePathname(String filePath) {
        TMLog.ed(getClass(), "getSanitizedFilePathname");
        // "magazine/" is 9 characters long, so substring(9) drops it: "magazine/a/b.xml" gives
        // "a/b.xml". The bare "magazine" is returned unchanged.
        return filePath.startsWith("magazine/") ? filePath.substring(9, filePath.length()) : filePath;
    }
}
