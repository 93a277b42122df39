/*
 * Unzips an archive with zip4j on the library's own worker thread while the calling thread polls
 * the ProgressMonitor every 50 ms, so the call still blocks until extraction ends. Each change of
 * percentage goes to the listener, an extraction error is rethrown after the loop, and 100 is
 * reported only when extraction succeeds.
 */
package com.allalin.singleissuelibrary.kits;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

/**
 * Extracts publication archives, plain or password-protected, with zip4j.
 */
public class TwixlZip {

    public interface TwixlUnzipProgressListener {
        /** progress runs from 0 to 100. */
        void onProgress(int progress, int max);
    }

    /**
     * Extracts every entry of zipPath into destDir, reporting progress while it runs. An empty
     * password is used for plain archives.
     */
    public static void extractAllFiles(String zipPath, String destDir, String password, TwixlUnzipProgressListener listener) throws Exception {
        ZipFile zipFile = new ZipFile(zipPath);
        if (zipFile.isEncrypted()) zipFile.setPassword(password.toCharArray());
        // Makes extractAll return at once, so the loop below runs while the entries are being
        // written.
        zipFile.setRunInThread(true);
        ProgressMonitor monitor = zipFile.getProgressMonitor();
        zipFile.extractAll(destDir);
        int last = -1;
        while (monitor.getState() == ProgressMonitor.State.BUSY) {
            if (listener != null && monitor.getPercentDone() != last) {
                last = monitor.getPercentDone();
                listener.onProgress(last, 100);
            }
            Thread.sleep(50);
        }
        if (monitor.getResult() == ProgressMonitor.Result.ERROR) {
            throw monitor.getException();
        }
        if (listener != null) listener.onProgress(100, 100);
    }
}
