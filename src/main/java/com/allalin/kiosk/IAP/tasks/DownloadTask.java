/*
 * Downloads one purchased product from the server's purchase endpoint on a background thread,
 * writes it into a hidden per-product folder under the kiosk root, and installs it: a zip is
 * extracted with a password and its single wrapper folder is flattened, while a PDF is written
 * straight into place. doInBackground drives the run and calls the private helpers in sequence.
 * createNotification must run first, because later steps use the notification builder and manager
 * it sets. Progress travels through publishProgress as a percentage and a step, which
 * onProgressUpdate shows on the product's tagged views and in the notification. The success and
 * error_code fields carry the outcome out of the helpers.
 */
package com.allalin.kiosk.IAP.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.IAP.util.TWXMap;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.kits.TwixlZip;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.FileUtils;

/**
 * The Long result is the elapsed time in milliseconds, or null when the request, the transfer or
 * the extraction failed; each progress value is a pair of percentage and step.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Long> {

    private String TAG = "IAP.tasks.DownloadTask";

    /**
     * Minimum gap between two refreshes in onProgressUpdate; an update that arrives sooner is
     * dropped rather than queued.
     */
    private static final int REFRESH_INTERVAL = 500; // ms
    /**
     * Random notification id from 0 to 9,999,999, drawn once per instance, so each task posts,
     * updates and cancels its own notification under this id.
     */
    int mId = (int) (Math.random() * 10000000);
    protected boolean isRunning;
    /**
     * Set true at the start of doInBackground and cleared by any failing step; doInBackground
     * checks it after installation to decide whether to return the time or null.
     */
    protected boolean success = false;
    /**
     * Static, so one value is shared by every instance; it is reset to 0 at the start of each run
     * and set to an ErrorCodes constant on failure.
     */
    protected static int error_code;
    KioskActivity kioskActivity;
    Product downloadedProduct;
    /**
     * Time of the last progress refresh, read by the throttle in onProgressUpdate; first set in
     * createNotification, so updates in the first 500 ms are skipped.
     */
    Date prevDate;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Holds the download_id sent with the most recent request; set as a side effect of
     * generateDownloadId.
     */
    public String downloadId;

    public DownloadTask(KioskActivity kioskActivity, Product downloadedProduct) {
        super();
        this.kioskActivity = kioskActivity;
        this.downloadedProduct = downloadedProduct;
    }

    protected Long doInBackground(Void... params) {
        success = true;
        error_code = 0;
        // "purchase" is appended directly to the configured server URL, with no separator added.
        String serverUrl = PlistProperties.getServerUrl() + "purchase";

        /**
         * Create Notification
         */
        createNotification();

        // Any exception in this block, including I/O errors from the transfer, lands in the catch
        // below.
        try {
            /** create files **/
            File kioskpath = new File(KioskLocation.getKioskRootFolder() + "/." + downloadedProduct.getIdentifier() + "/");
            kioskpath.mkdirs();
            String filePath = kioskpath.toString() + "/publication_" + downloadedProduct.getIdentifier() + ".zip";
            // A PDF is streamed straight to its final place inside publication/, so it needs no
            // install step; every other type is saved as a zip.
            if (downloadedProduct.getFileType().equals("pdf")) {
                filePath = kioskpath.toString() + "/publication/publication.pdf";
            }
            String subPubfolderPath = kioskpath.toString() + "/publication/";
            // mkdir is enough here because kioskpath was created just above.
            new File(subPubfolderPath).mkdir();

            /* Calculate time for downloading */
            long startTime = System.currentTimeMillis();

            /** Prepare notification to notify **/
            mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Download in progress ...");
            mNotificationManager.notify(mId, mBuilder.build());

            /** download the file **/

            File outputFile;
            // Empty marker in the publication folder; unzipDone and pdfDownloadDone delete it once
            // installation finishes.
            File tempFile = new File(subPubfolderPath, "downloadfile");
            tempFile.createNewFile();
            outputFile = new File(filePath);

            outputFile.createNewFile();
            /** download the file with OkHTTP **/

            Map purchaseParams = new HashMap();
            purchaseParams.put("app_key", PlistProperties.getAppKey());
            purchaseParams.put("uuid", DeviceUtil.getUUID(this.kioskActivity));
            purchaseParams.put("id", downloadedProduct.getIdentifier());
            purchaseParams.put("type", DeviceUtil.getDeviceType());
            purchaseParams.put("receipt", "");
            purchaseParams.put("device_model", DeviceUtil.getDeviceModel());
            purchaseParams.put("entitlement_url", PlistProperties.getEntitlementsUrl());
            purchaseParams.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle());
            purchaseParams.put("entitlement_token", KioskUtil.getEntitlementsToken(this.kioskActivity));
            purchaseParams.put("os_version", "" + Build.VERSION.SDK_INT);
            purchaseParams.put("app_version", PlistProperties.getAppVersion());
            purchaseParams.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
            purchaseParams.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
            // Generates a fresh UUID for each run and also stores it in downloadId.
            purchaseParams.put("download_id", generateDownloadId());
            purchaseParams.put("install_date", String.format("%d", KioskUtil.getInstallDate(this.kioskActivity)));
            purchaseParams.put("screen_width", "" + ReaderApplication.getScreenWidth());
            purchaseParams.put("screen_height", "" + ReaderApplication.getScreenHeight());
            purchaseParams.put("supported_formats", "pdf,jpg");

            // Log the request without the entitlement token
            Map logParams = new HashMap(purchaseParams);
            logParams.put("entitlement_token", "***");
            TMLog.i(getClass(), serverUrl + " " + TWXMap.encodeAsQueryString(logParams));

            OkHttpClient client = new OkHttpClient();
            // execute() blocks until the response arrives, which is acceptable because
            // doInBackground runs off the UI thread.
            Response response = client.newCall(KioskUtil.postRequest(serverUrl, purchaseParams)).execute();
            if (response.isSuccessful()) {

                ResponseBody body = response.body();
                long contentLength = body.contentLength();
                BufferedSource source = body.source();
                BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
                Buffer sinkBuffer = sink.buffer();
                long total = 0;
                long read;
                // Each read moves up to 8192 bytes into the sink's own buffer and emit() writes
                // them to the file, so memory use stays bounded whatever the file size.
                while ((read = source.read(sinkBuffer, 8192)) != -1) {
                    sink.emit();
                    total += read;
                    // Percentage of bytes received; e.g. 4,096 of 8,192 bytes gives 50. A zip's
                    // download fills only 0-50 (50 becomes 25, truncated back to int) because
                    // extraction reports 50-100.
                    int progress = (int) ((total * 100) / contentLength);
                    if (downloadedProduct.getFileType().equals("publication")) {
                        progress *= 0.5;
                    }
                    // Step 0 marks the download phase.
                    publishProgress(progress, 0);
                }

                // Flushing writes any bytes still held in the sink buffer before the file is
                // closed and read back for extraction.
                sink.flush();
                sink.close();
                source.close();
                TMLog.diskUsage();
                /** end of download the file with OkHTTP **/

                long time = System.currentTimeMillis() - startTime;

                /** Install the downloaded publication **/
                if (downloadedProduct.getFileType().equals("publication")) {
                    // Only the type "publication" is extracted; every other type, "pdf" included,
                    // goes through pdfDownloadDone.
                    unzipPublication(filePath, subPubfolderPath);
                    cleanupZipFile(filePath);
                } else {
                    pdfDownloadDone(subPubfolderPath);
                }
                // Runs whether or not extraction succeeded, so the notification is always removed.
                clearNotifications();
                // A failed extraction installed nothing.
                if (!success)
                    return null;

                LocalyticsHelper.tagEvent("DownloadedIssue", downloadedProduct.getIdentifier());

                // time was taken before installation, so it covers the request and transfer but
                // not extraction.
                return time;
            } else {
                TMLog.e(getClass(), "Download failed " + response.message());
                success = false;
                // Lower-cased with a fixed locale so the keyword matching in serverErrorHandling
                // does not depend on the device locale.
                serverErrorHandling(response.message().toLowerCase(Locale.ENGLISH));
                clearNotifications();
                deleteFailedPdf();
                return null;
            }
        } catch (Exception e) {
            TMLog.e(getClass(), "Download failed", e);
            success = false;
            // Every exception maps to the I/O error code, runtime exceptions included.
            error_code = ErrorCodes.IOException;
            clearNotifications();
            deleteFailedPdf();
        }
        return null;
    }

    /**
     * A failed PDF download must not leave the publication.pdf it created, or the product would
     * show as downloaded.
     */
    private void deleteFailedPdf() {
        if (downloadedProduct.getFileType().equals("pdf")) {
            new File(downloadedProduct.getPath(), "publication.pdf").delete();
        }
    }

    /**
     * Handling the error that are sent by the server
     *
     * @param error the error message
     */
    private void serverErrorHandling(String error) {
        TMLog.e(getClass(), error);
        success = false;
        // Checks run in order and the first match wins; e.g. "invalid device type" contains "type"
        // and becomes Invalid_type, not Invalid_device_type, and any message mentioning
        // "entitlement_token" becomes Invalid_token.
        if (error.contains("type"))
            error_code = ErrorCodes.Invalid_type;
        else if (error.contains("token"))
            error_code = ErrorCodes.Invalid_token;
        else if (error.contains("app_key"))
            error_code = ErrorCodes.Invalid_app_key;
        else if (error.contains("uuid"))
            error_code = ErrorCodes.Invalid_UUID;
        else if (error.contains("os_version"))
            error_code = ErrorCodes.Invalid_os_version;
        else if (error.contains("device"))
            error_code = ErrorCodes.Invalid_device_type;
        else
            error_code = ErrorCodes.Unknown_server_error;
    }

    /**
     * Handle the notifications
     */
    private void clearNotifications() {
        if (mBuilder != null && mNotificationManager != null) {
            TMLog.i(getClass(), "Publication: " + downloadedProduct.getTitle() + " / Download complete");
            mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle())
                    .setContentText("Download complete.");
            // A progress of (0, 0, false) removes the progress bar from the notification.
            mBuilder.setProgress(0, 0, false);
            mNotificationManager.notify(mId, mBuilder.build());
            // The final text is posted and then cancelled at once, so the notification disappears
            // from the shade.
            mNotificationManager.cancel(mId);
        }
    }

    /**
     * Unzip the current downloaded zip
     *
     * @param filePath          the path of the zip to be extracted
     * @param subPubfolderPath  the path where it should be extracted
     */
    private void unzipPublication(String filePath, String subPubfolderPath) {
        // Uses mBuilder and mNotificationManager without null checks, so createNotification must
        // have run before this.
        TMLog.i(getClass(), "Publication: " + downloadedProduct.getTitle() + " / Installing the publication...");
        mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle())
                .setContentText("Installing the publication ...");
        mNotificationManager.notify(mId, mBuilder.build());

        /** extract the zip **/

        File unzipPubfolder = new File(subPubfolderPath);
        unzipPubfolder.mkdirs();
        try {
            // Default password is the SHA-1 hash of the upper-cased app key joined to
            // PlistProperties.getTwixlUuid(); products with custom storage use their contentData
            // instead.
            String zipPassword = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
            TwixlZip.extractAllFiles(filePath, subPubfolderPath,
                    downloadedProduct.usesCustomStorage ? downloadedProduct.contentData : zipPassword,

                    new TwixlZip.TwixlUnzipProgressListener() {
                        @Override
                        public void onProgress(int progress, int currentFile) {
                            // Step 1 marks the unzip phase, which the UI labels "Unzipping"; it
                            // fills the 50-100 that the download left.
                            publishProgress(50 + progress / 2, 1);
                        }
                    }
            );

            // Reached only if extraction did not throw, so after a failure no .version marker is
            // written and the activity is not told the product completed.
            unzipDone(unzipPubfolder);
        } catch (Exception e) {
            TMLog.e(getClass(), "Unzip failed", e);
            success = false;
            // doInBackground then returns null, but cleanupZipFile still deletes the zip.
            error_code = ErrorCodes.Unzipping_IO_error;
        }

        //Find out if there is a subdirectory in our PUB folder
        int subfolders = 0;
        // If the extracted folder holds exactly two entries and one is a directory, that
        // directory's contents move up one level and it is deleted; e.g. {3.version, issue/}
        // becomes 3.version plus the contents of issue/. This also runs after a failed extraction.
        File subfolder = null;
        File[] filesInsidePub = unzipPubfolder.listFiles();
        if (filesInsidePub.length == 2) {
            for (File f : filesInsidePub) {
                if (f.isDirectory()) {
                    subfolders++;
                    subfolder = f;
                    // The break stops at the first directory, so subfolders ends as 0 or 1 and the
                    // check below only asks whether a directory was found.
                    break;
                }
            }
            if (subfolders == 1) {
                File[] subfolderList = subfolder.listFiles();
                for (File f : subfolderList) {
                    try {
                        // true creates the destination if it is missing; a failed move is logged
                        // and the loop goes on with the next entry.
                        FileUtils.moveToDirectory(f, unzipPubfolder, true);
                    } catch (IOException e) {
                        TMLog.e(getClass(), "Move failed", e);
                    }
                }
                subfolder.delete();
            }
        }
    }

    /**
     * Mark the publication as installed and reload UI
     *
     * @param folderUnzip the folder where unzip was done
     */
    private void unzipDone(File folderUnzip) {
        // The try covers only the IOException that createNewFile can throw.
        try {
            new File(folderUnzip, "downloadfile").delete();
            // Empty marker named after the product version, e.g. 3.version; its name is its only
            // content.
            new File(folderUnzip, downloadedProduct.getVersion() + ".version").createNewFile();

            if (!success) {
                TMLog.e(getClass(), "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code));
                Toast.makeText(kioskActivity, "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code),
                        Toast.LENGTH_SHORT).show();
            }

            // Looked up on the calling thread and captured for the Runnable, which hides it on the
            // UI thread.
            final ProgressBar progressBar = getProgressbar();

            // The view change and the activity callback are posted to the UI thread because this
            // method runs inside doInBackground.
            kioskActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    kioskActivity.productDownloadCompleted(downloadedProduct);
                    // adapter is a static field on KioskActivity and may be null; refreshing it
                    // lets the list show the product's new state.
                    if (KioskActivity.adapter != null)
                        KioskActivity.adapter.notifyDataSetChanged();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mark the publication as installed and reload UI
     */
    private void pdfDownloadDone(String subPubfolderPath) {
        // Same marker bookkeeping as unzipDone, without extraction or the error toast.
        try {
            File folderUnzip = new File(subPubfolderPath);
            new File(folderUnzip, "downloadfile").delete();
            new File(folderUnzip, downloadedProduct.getVersion() + ".version").createNewFile();

            final ProgressBar progressBar = getProgressbar();

            kioskActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    kioskActivity.productDownloadCompleted(downloadedProduct);
                    if (KioskActivity.adapter != null)
                        KioskActivity.adapter.notifyDataSetChanged();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the notification and delete the downloaded zip file
     *
     * @param filePath path for the currently downloaded file
     */
    private void cleanupZipFile(String filePath) {
        if (mBuilder != null && mNotificationManager != null) {
            TMLog.i(getClass(), "Publication : " + downloadedProduct.getTitle() + " / Finishing installation ...");
            mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle())
                    .setContentText("Finishing installation ...");
            mNotificationManager.notify(mId, mBuilder.build());
        }

        /** Delete the zip file **/
        File zipfile = new File(filePath);
        // The result of delete is ignored; a leftover zip does not change success.
        if (zipfile.exists())
            zipfile.delete();
    }

    /**
     * Creating the notification for the communication with the user.
     */
    private void createNotification() {
        /** Prepare the new notification **/
        prevDate = new Date(System.currentTimeMillis());
        // Notifications built here post to the channel with id "Channel-1".
        mBuilder = new NotificationCompat.Builder(kioskActivity, "Channel-1");
        // Tapping the notification opens KioskActivity in a fresh task that clears the old one,
        // without a transition animation.
        Intent notificationIntent = new Intent(kioskActivity, KioskActivity.class);
        notificationIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent contentIntent = PendingIntent.getActivity(kioskActivity, 0,
                notificationIntent, 0);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager = (NotificationManager) kioskActivity

                .getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle())
                .setContentText("Connecting to the server ...")
                .setSmallIcon(R.drawable.app_icon);

        // Later posts under the same mId replace this notification rather than adding new ones.
        mNotificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Runs on the UI thread; progress[0] is a percentage from 0 to 100 and progress[1] the step, 0
     * for download and 1 for unzip.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        int percentage = progress[0];
        int step = progress[1];

        String statusText;
        Date current = new Date(System.currentTimeMillis());
        // Throttle covers the view updates as well as the notification; e.g. an update 300 ms
        // after the last refresh changes nothing.
        if (current.getTime() - prevDate.getTime() > REFRESH_INTERVAL) {

            /* Update the progressbar */
            if (kioskActivity != null) {
                // Views are found by tags built from the product identifier, e.g. "progress42", so
                // each product's tile updates on its own.
                FrameLayout frameLayout = kioskActivity.findViewById(R.id.content_frame);
                if (frameLayout != null) {
                    LinearLayout linearLayout = frameLayout.findViewWithTag("progresswrapper" + downloadedProduct.getIdentifier());
                    if (linearLayout != null && linearLayout.getVisibility() != View.VISIBLE) {
                        linearLayout.setVisibility(View.VISIBLE);
                    }

                    ProgressBar progressBar = frameLayout.findViewWithTag("progress" + downloadedProduct.getIdentifier());
                    if (progressBar != null) {
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        progressBar.setMax(100);
                        progressBar.setProgress(percentage);
                    }

                    View downloadIcon = frameLayout.findViewWithTag("downloadicon" + downloadedProduct.getIdentifier());
                    if (downloadIcon != null) {
                        downloadIcon.setVisibility(View.INVISIBLE);
                    }

                    if (step == 0) {
                        statusText = "Downloading";
                    } else {
                        statusText = "Unzipping";
                    }
                    TextView textView = frameLayout.findViewWithTag("pubStatus" + downloadedProduct.getIdentifier());
                    if (textView != null) {
                        if (textView.getVisibility() != View.VISIBLE) {
                            textView.setVisibility(View.VISIBLE);
                        }
                        textView.setText(statusText);
                    }

                    TMLog.i(getClass(), "[" + downloadedProduct.getIdentifier() + "] " + statusText + ": " + percentage + "%");
                }
            }

            /* Update the notification */
            if (mBuilder != null && mNotificationManager != null) {
                /** Reset the previous stored date **/
                prevDate = new Date(System.currentTimeMillis());
                /** Update the progress in the notifications **/
                mBuilder.setProgress(100, percentage, false);
                // prevDate was reset just above, which opens the next 500 ms window.
                mNotificationManager.notify(mId, mBuilder.build());
            }
        }
    }

    /**
     * Returns the product's tagged progress bar, or null when the activity, the content frame or
     * the tagged view is missing.
     */
    public ProgressBar getProgressbar() {
        if (kioskActivity != null) {
            FrameLayout frameLayout = kioskActivity.findViewById(R.id.content_frame);
            if (frameLayout != null) {
                return frameLayout.findViewWithTag("progress" + downloadedProduct.getIdentifier());
            }
        }
        return null;
    }

    private String generateDownloadId() {
        downloadId = String.valueOf(UUID.randomUUID());
        return downloadId;
    }
}
