/*
 * Chooses at start between the expansion archive and the bundled assets. For the archive, it
 * observes the unzip task so that the task's notification opens the reader. The app type is
 * switched to library before the destination is looked up, because FileLocator picks its base
 * folder by app type; looking it up first would give the magazine folder.
 */
package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.tasks.AssetsCopyTask;
import com.allalin.singleissuelibrary.tasks.UnzipTask;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * The start screen of an app that carries one publication. It readies the publication and then
 * opens the reader: the app's expansion archive (main.<versionCode>.<package>.obb in its OBB
 * folder) is extracted into the publication folder by UnzipTask, with its progress on screen;
 * without one, the bundled magazine/ assets are copied by AssetsCopyTask.
 */
public class LandingActivity extends Activity implements Observer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(getClass(), "onCreate");
        setContentView(R.layout.landing);
        // With versionCode 12 and package p, the name is "main.12.p.obb".
        String archive = "main." + versionCode() + "." + getPackageName() + ".obb";
        if (new File(getObbDir(), archive).exists()) {
            // An extracted publication is read from the app's folder, as a library app reads one;
            // the magazine type reads its descriptor from the assets only.
            ReaderApplication.appType = Publication.Type.library;
            File destination = FileLocator.getPathForUrl("", this, 0, 0, 0, false);
            UnzipTask task = new UnzipTask(archive, getObbDir(), destination, this);
            // Registered before unzip is called, so the activity is already an observer when the
            // task reports.
            task.addObserver(this);
            task.unzip();
        } else {
            new AssetsCopyTask(this).execute();
        }
    }

    private int versionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            TMLog.e(getClass(), e);
            return 0;
        }
    }

    /**
     * The archive is extracted, or failed to; a failure shows as the reader's error screen.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Runs for success and failure alike; the observable and data arguments are not looked at.
        ActivityLauncher.launchSingleIssue(this);
    }
}
