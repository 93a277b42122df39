/*
 * Extracts a zip file into a destination folder on a background AsyncTask, showing progress in an
 * ongoing notification and in the launching activity's progress bar and text. unzip starts the
 * inner task. onPreExecute finds the views and posts the notification, doInBackground extracts
 * while publishing progress, and onPostExecute tells the registered observers that the work has
 * ended. The builder, manager and views are fields shared by these steps, so the notification
 * built in onPreExecute is already in place when doInBackground changes its title.
 */
package com.allalin.singleissuelibrary.tasks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.allalin.singleissuelibrary.LandingActivity;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.kits.TwixlZip;
import com.allalin.allalin.Allalin;

import java.io.File;
import java.util.Observable;

public class UnzipTask extends Observable {

  private static final int REFRESH_INTERVAL = 500;
  private static final String CHANNEL_ID = "Channel-1";
  NotificationCompat.Builder mBuilder;
  NotificationManager mNotificationManager;
  /**
   * One fixed id serves every notify and cancel call, so each update replaces the same
   * notification.
   */
  int notification_id = 789456;
  Context mContext;
  private File mFilePath;
  private File mDestinationPath;
  private String mFileName;
  private LandingActivity activity = null;

  // Constructor.
  public UnzipTask(String fileName, File filePath, File destinationPath, LandingActivity activity) {
    mFileName = fileName;
    mFilePath = filePath;
    mDestinationPath = destinationPath;
    this.activity = activity;
    // activity must not be null here.
    mContext = activity.getApplicationContext();
  }

  // Unzipping starts here.
  public void unzip() {
    TMLog.ed(getClass(), "unzip");
    UnZipTask unZipTask = new UnZipTask();
    // The argument order matters: doInBackground takes element 0 as the zip file and element 1 as
    // the destination.
    unZipTask.execute(new File(mFilePath, mFileName), mDestinationPath);
  }

  /**
   * This class extends `AsyncTask` to run unzipping task on a background
   * thread and update the progress in UI main thread using `progressbar`.
   */
  private class UnZipTask extends AsyncTask<File, Integer, Boolean> {

    ProgressBar progressbar;
    TextView tvProgress;

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
      TMLog.i(getClass(), "Extracting obb file: " + mFileName);
      TMLog.i(getClass(), "          File path: " + mFilePath);
      TMLog.i(getClass(), "   Destination path: " + mDestinationPath);

      if (activity != null) {
        progressbar = activity.findViewById(R.id.copybar);
        tvProgress = activity.findViewById(R.id.tvProgress);
      }
      createNotification();
    }

    private void createNotification() {
      TMLog.ed(getClass(), "createNotification");
      mNotificationManager = (NotificationManager) mContext.getSystemService(
          Context.NOTIFICATION_SERVICE);
      // Android 8 and later show a notification only through its channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
            mContext.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW));
      }
      mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
      Intent notificationIntent = new Intent();
      PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
          notificationIntent, 0);
      mBuilder.setContentIntent(contentIntent);
      mBuilder.setContentTitle("Unzipping the publication");
      mBuilder.setContentText("Copying the content to the SD Card");
      // The app's own launcher icon serves as the small icon.
      int smallIconId = mContext.getApplicationInfo().icon;
      mBuilder.setSmallIcon(smallIconId);
      mNotificationManager.notify(notification_id, mBuilder.build());
    }

    /**
     * Unzipping job is done here on a background thread; progress is reported to the main UI using the `publishProgress()` callback method.
     * @param fileAndPath the zip file to extract and the destination folder.
     */
    @Override
    protected Boolean doInBackground(File... fileAndPath) {
      File inFile = fileAndPath[0];
      File destinationPath = fileAndPath[1];
      // The marker file is created before extraction and deleted after it on both success and
      // failure. It therefore remains on disk only if the process stops before either deletion.
      File finishfile = new File(destinationPath, "finishfile");
      try {
        TMLog.i(getClass(), "Unzipping: " + inFile);
        if (!destinationPath.exists()) {
          destinationPath.mkdirs();
        }
        finishfile.createNewFile();

        final String title = "Extracting Publication... (" + Allalin.formatFileSize(
            inFile.length()) + ")";
        mBuilder.setContentTitle(title);

        if (tvProgress != null) {
          // doInBackground runs off the main thread, so the text view is updated through a
          // Runnable posted to the main looper.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              tvProgress.setText(title);
            }
          });
        }

        TwixlZip.extractAllFiles(inFile.getAbsolutePath(), destinationPath.getAbsolutePath(),
            "", new TwixlZip.TwixlUnzipProgressListener() {
              @Override
              public void onProgress(int progress, int max) {
                // Only progress is forwarded and max is dropped. Both bars show that value against
                // a fixed maximum of 100.
                publishProgress(progress);
              }
            });

        finishfile.delete();
        // Called only on the success path.
        clearNotifications();
      } catch (Exception e) {
        TMLog.e(getClass(), "Error while extracting file " + inFile + ": " + e);
        if (finishfile.exists()) {
          finishfile.delete();
        }
        // There was an unzipping error
        return false;
      }

      return true;
    }

    /**
     * Clears the progress bar and posts a final title, then cancels the notification by the same
     * id, which removes it from the shade.
     */
    private void clearNotifications() {
      TMLog.ed(getClass(), "clearNotifications");
      if (mBuilder != null && mNotificationManager != null) {
        mBuilder.setContentTitle("Publication unzipping done.");
        mBuilder.setProgress(0, 0, false);
        mNotificationManager.notify(notification_id, mBuilder.build());
        mNotificationManager.cancel(notification_id);
      }
    }

    /**
     * Main UI thread `progressbar` and notification progress status update.
     * @param progress the current unzip progress.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
      RelativeLayout mainLayout = null;

      if (activity != null) {
        mainLayout = activity.findViewById(R.id.rlCopyLayout);
      }

      if (mBuilder != null) {
        mBuilder.setProgress(100, progress[0], false);
        mNotificationManager.notify(notification_id, mBuilder.build());
      }

      if (progressbar != null) {
        // The bar is fetched again from rlCopyLayout on each update before its value is set.
        progressbar = mainLayout.findViewById(R.id.copybar);
        progressbar.setProgress(progress[0]);
      }
    }

    /**
     * Notifies the observers that unzipping has finished.
     */
    protected void onPostExecute(Boolean couldUnzip) {
      // Observable.notifyObservers does nothing unless setChanged has just been called. Observers
      // are told on success and failure alike and receive no argument.
      setChanged();  // signal change in unzipping status
      notifyObservers();
    }
  }
}
