/*
 * Decides what happens when a product is chosen: read it, offer an update, download it, start a
 * purchase or report that it is not available. Running downloads are tracked in a static map keyed
 * by product identifier and shared across all handler instances. downloadPublication adds an
 * entry, and the task's onPostExecute removes it. Reading opens the PDF viewer when
 * publication/publication.pdf exists and the general reader activity otherwise.
 */
package com.allalin.kiosk.IAP.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.Toast;

import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;
import com.allalin.pdflibrary.TWXPdfViewActivity;
import com.allalin.pdflibrary.models.TWXPdfReaderOptions;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Properties;
import com.allalin.singleissuelibrary.pdf.PdfHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class DownloadHandler {

    KioskActivity kioskActivity;
    private boolean mIsOnline;
    private final String TAG = "com.allalin.kiosk.IAP.tasks.DownloadHandler";
    /**
     * Static, so a download started from one handler or screen is still seen as busy from another.
     * There is one entry per identifier, and starting a new download replaces the entry.
     */
    private static HashMap<String, AsyncTask> downloadTasks = new HashMap<String, AsyncTask>();

    public DownloadHandler(KioskActivity activity, boolean isOnline) {
        kioskActivity = activity;
        mIsOnline = isOnline;
    }

    /**
     * True only while the registered task has not reached FINISHED. An identifier with no entry
     * counts as idle.
     */
    public static boolean isBusyDownloading(String productId) {
        if (downloadTasks != null && downloadTasks.containsKey(productId)) {
            AsyncTask task = downloadTasks.get(productId);
            if (task != null)
                return task.getStatus() != AsyncTask.Status.FINISHED;
            else
                return false;
        }
        return false;
    }

    /**
     * The checks run in this order: busy download, already downloaded, then free, unpriced or
     * paid. For example, with catalog version "5" and marker "4", the user is offered an update
     * when online and reads version 4 when offline.
     */
    public void readBuyDownloadItem(Product product, KioskActivity activity) {
        if (isBusyDownloading(product.getIdentifier()) || product.hasDownloadBusyFile()) {
            checkForBusyDownload(product);
        }
        else if (product.downloaded()) {
            if (product.getVersion().equals(product.getDownloadedPublicationVersion())) {
                readPublication(activity, product);
            } else {
                if (mIsOnline)
                    updatePublication(activity, product);
                else
                    readPublication(activity, product);
            }
        } else {
            if (product.isFree()) {
                downloadPublication(kioskActivity, product);
            } else if (product.getPrice().equals("")) {
                notAvailablePublication(product);
            } else {
                activity.purchaseProduct(product);
            }
        }
    }

    // restarts the download when no task runs it and the partial file has not been touched for 5 seconds
    private void checkForBusyDownload(Product product) {
        if (isBusyDownloading(product.getIdentifier()))
            return;
        // PDF downloads are tracked by publication/publication.pdf, others by the zip. A
        // missing file (-1) also triggers a new download.
        if (product.getFileType().equals("pdf")) {
            if (product.pdffileLastModified() == -1 ||
                    System.currentTimeMillis() - product.pdffileLastModified() > 5000)
                downloadPublication(kioskActivity, product);
        } else {
            // For example, a zip last written 3 seconds ago is left alone, while one untouched for
            // 8 seconds starts a new download. This call also creates the product folder.
            if (product.zipfileLastModified() == -1 ||
                    System.currentTimeMillis() - product.zipfileLastModified() > 5000)
                downloadPublication(kioskActivity, product);
        }
    }

    /**
     * Choosing to update deletes the publication and zip first, so the new download starts from an
     * empty publication folder. Cancelling the dialog does nothing.
     */
    public void updatePublication(final Context context, final Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(kioskActivity);
        builder.setMessage(R.string.updatepublicationavailable);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yesupdate,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        product.delete();
                        downloadPublication(kioskActivity, product);
                        LocalyticsHelper.tagEvent("UpdatedIssue", product.getIdentifier());
                    }
                });
        builder.setNeutralButton(R.string.readcurrentversion,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        readPublication(context, product);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void readPublication(Context context, Product product) {
        TMLog.i(getClass(), product.toString());
        Intent intent;
        File pdfFile = new File(KioskLocation.getKioskRootFolder() + "/." + product.getIdentifier() + "/publication/publication.pdf");
        if (pdfFile.exists()) {
            // The English locale keeps toUpperCase from changing letters by device language, so
            // the SHA-1 input, and therefore the password, is the same on every device.
            String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
            if (product.usesCustomStorage) {
                password = product.contentData;
            }
            intent = new Intent(kioskActivity, TWXPdfViewActivity.class);
            TWXPdfReaderOptions options = new TWXPdfReaderOptions(context, pdfFile.getPath(), product.getTitle(), password);
            options.setToolbarShareButtonVisible(TwixlReaderAndroidActivity.publicationsettings.isAllowSharing());
            // The configured colours are hex strings without "#". Color.parseColor throws
            // IllegalArgumentException if a value is not a valid colour.
            options.setToolbarColor(Color.parseColor("#" + PlistProperties.getNavigationBarBackgroundColor()));
            options.setToolbarTextColor(Color.parseColor("#" + PlistProperties.getNavigationBarForegroundColor()));
            options.setToolbarIconTintColor(Color.parseColor("#" + PlistProperties.getNavigationBarForegroundColor()));
            options.setHandler(new PdfHandler(new Properties(), product.title, product.getPath().getPath()));
            intent.putExtra("com.allalin.EXTRA_PDF_OPTIONS", options);
            LocalyticsHelper.tagEvent("ReadIssue", product.getIdentifier());
            LocalyticsHelper.tagScreen("Publication");
            kioskActivity.startActivity(intent);
        } else {

            // With no PDF on disk, the general reader is given the folder name relative to the
            // kiosk root. A password is added only for the pdf file type.
            intent = new Intent(kioskActivity, TwixlReaderAndroidActivity.class);
            intent.putExtra("appType", "kiosk");
            intent.putExtra("appPath", "." + product.identifier);
            intent.putExtra("showSplash", false);
            intent.putExtra("productTitle", product.getTitle());
            intent.putExtra("fileType", product.getFileType());
            if (product.getFileType().equals("pdf")) {
                String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
                if (product.usesCustomStorage) {
                    password = product.contentData;
                }

                intent.putExtra("filePassword", password);
            }
            // The reader is started in a new task, and the reset calls run before it starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ReaderApplication.reset();
            FileLocator.reset();
            LocalyticsHelper.tagEvent("ReadIssue", product.getIdentifier());
            LocalyticsHelper.tagScreen("Publication");
            kioskActivity.startActivity(intent);
        }
    }

    public void notAvailablePublication(final Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(kioskActivity);
        builder.setMessage(R.string.issue_not_available);
        builder.setTitle("Info");
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The task is registered before it is started, so isBusyDownloading reports it at once. The
     * thread-pool executor lets downloads of different products run in parallel.
     */
    public static void downloadPublication(final KioskActivity activity, final Product productToDownload) {
        DownloadTask newDownloadTask = new DownloadTask(activity, productToDownload) {

            @Override
            protected void onPreExecute() {
                // These fields are set again on the UI thread just before the background work
                // begins.
                this.kioskActivity = activity;
                downloadedProduct = productToDownload;
            }

            @Override
            protected void onPostExecute(Long totalTime) {
                // A null totalTime means the download failed: no speed report is sent, and the
                // error is shown.
                if (totalTime != null) {
                    new DownloadSpeedReportingTask(kioskActivity, downloadId, totalTime, error_code).execute(); // report speed
                } else {
                    Toast.makeText(kioskActivity, "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code),
                            Toast.LENGTH_LONG).show();
                }

                DownloadHandler.downloadTasks.remove(downloadedProduct.getIdentifier());

                if (KioskActivity.adapter != null)
                    KioskActivity.adapter.notifyDataSetChanged();
            }
        };

        downloadTasks.put(productToDownload.getIdentifier(), newDownloadTask);

        newDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
