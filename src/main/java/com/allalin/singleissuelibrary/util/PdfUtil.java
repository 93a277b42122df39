/*
 * Routes a PDF link either to a background download or straight to the PDF viewer, depending on
 * its scheme.
 */
package com.allalin.singleissuelibrary.util;

import android.net.Uri;

import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.tasks.DownloadPdfTask;

import java.io.File;

/**
 * Opens a PDF linked from a page.
 */
public class PdfUtil {

    /**
     * A PDF of the publication or on the device opens in the viewer; a remote one is downloaded
     * first behind the activity's bar dialog, unless its download is already running.
     */
    public static void handlePdf(TwixlReaderAndroidActivity activity, String url) {
        // Only http and https count as remote; any other link is treated as local.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // A repeat tap on a link whose download is already running is ignored and leaves its
            // progress bar as it is.
            if (!DownloadPdfTask.tasksRunning(url)) {
                activity.setBarDialogProgress(0);
                new DownloadPdfTask(activity, url).executeToPool();
            }
        } else {
            ActivityLauncher.launchPdfViewer(activity, new File(Uri.parse(TMFile.getPdfviewUrl(url)).getPath()));
        }
    }
}
