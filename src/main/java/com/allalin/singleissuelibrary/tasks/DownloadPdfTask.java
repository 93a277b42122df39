/*
 * Downloads a PDF over HTTP on a background thread into the PDF folder, reporting percentage
 * progress to the activity's progress dialog. It opens the PDF viewer only once the whole body has
 * been written. A static map keyed by URL records tasks started through executeToPool until
 * onPostExecute removes them, so tasksRunning tells callers whether a download for that URL is
 * still in flight.
 */
package com.allalin.singleissuelibrary.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.allalin.Allalin;

import java.io.File;
import java.util.HashMap;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class DownloadPdfTask extends AsyncTask<Void, Integer, Void> {

  /**
   * Shared by all instances. A second task for the same URL replaces the first entry, and
   * whichever finishes first removes the key.
   */
  private static HashMap<String, DownloadPdfTask> runningTasks = new HashMap<>();
  private File destinationFile;
  private boolean complete;
  private boolean isRunning;
  private TwixlReaderAndroidActivity activity;
  private String urlString;

  public DownloadPdfTask(TwixlReaderAndroidActivity activity, String urlString) {
    this.activity = activity;
    this.urlString = urlString;
  }

  public static boolean tasksRunning(String urlString) {
    return runningTasks.containsKey(urlString);
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      TMLog.i(getClass(), "Opening URL: " + this.urlString);

      // Uri.decode turns percent escapes in the base name into plain characters before the name is
      // used for the local file.
      String filename = Uri.decode(Allalin.fileBaseName(this.urlString));
      // The folder must exist before createNewFile, which otherwise throws and sends control to
      // the catch below.
      FileLocator.getPdfPath().mkdirs();
      this.destinationFile = FileLocator.getpathForPdf(filename);
      this.destinationFile.createNewFile();

      Request request = Util.getRequest(this.urlString);
      Response response = new OkHttpClient().newCall(request).execute();

      // if ok, stream the response body straight into the destination file.
      if (response.isSuccessful()) {
        // get the body from the response
        ResponseBody responseBody = response.body();

        // OkHttp reports -1 here when the length is unknown, a case the percentage step allows
        // for.
        long totalSizeSum = responseBody.contentLength();

        //also set up okio source file reader, used to get the filestream.
        BufferedSource source = responseBody.source();
        BufferedSink out = Okio.buffer(Okio.sink(this.destinationFile));

        long bytesRead;
        long downloaded = 0;
        // Each pass moves at most 8192 bytes into the sink's buffer, and emit writes them to the
        // file, so memory use stays bounded. read returns -1 at the end of the body.
        while ((bytesRead = source.read(out.buffer(), 8192)) != -1) {
          out.emit();
          downloaded += bytesRead;
          // For example, 4096 of 16384 bytes gives 25; with no length known it stays 0.
          int percentage = totalSizeSum > 0 ? (int) (((downloaded * 100) / totalSizeSum)) : 0;
          updateProgress(percentage);
        }

        out.flush();
        out.close();
        source.close();
        // Set only after every byte is flushed. An exception at any earlier step leaves it false.
        complete = true;

      } else {
        TMLog.e(getClass(),
            "Error while downloading the PDF file: " + response.message());
      }
    } catch (Exception e) {
      TMLog.e(getClass(),
          "Error while downloading the PDF file: " + this.urlString + ", error: " + e);
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    runningTasks.remove(this.urlString);
    this.activity.hideBarDialog();
    // Only a whole download opens in the viewer.
    if (complete) {
      ActivityLauncher.launchPdfViewer(this.activity, this.destinationFile);
    }
  }

  private void updateProgress(int progress) {
    this.activity.setBarDialogProgress(progress);
  }

  public void executeToPool() {
    TMLog.ed(getClass(), "executeToPool");
    // Kindle Fire devices use plain execute, which runs tasks one at a time. Other devices use the
    // shared thread pool, so several downloads can overlap.
    if (ReaderApplication.isKindleFire) {
      this.execute(new Void[] {});
    } else {
      this.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[] {});
    }
    // Registered after the start. When this is called on the main thread, onPostExecute cannot run
    // before the put, so the removal always follows it.
    runningTasks.put(urlString, this);
  }
}
