/*
 * Starts LandingActivity as a host app would and follows the reader activity it launches. In one
 * case an expansion archive, zipped from the sample publication, sits in the OBB folder and must
 * be extracted and opened. In the other there is nothing to open and the reader hands over to
 * ErrorActivity. setUp makes background tasks run inline, registers Picasso's provider, and resets
 * the shared reader state before each test.
 */
package com.allalin.singleissuelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allalin.singleissuelibrary.model.Publication;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * LandingActivity started as a host app starts it, with or without an expansion archive of the
 * sample publication in the OBB folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    private Context app;

    @Before
    public void setUp() {
        // AsyncTasks now run at once on the calling thread, so extraction has finished by the time
        // the activity's setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As on a device, Picasso gets its context from its provider; the licence check refuses
        // the PDF page handler.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        // Robolectric's media player stands in for the device's: each file plays a second
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        ReaderApplication.reset();
        FileLocator.reset();
        // The magazine app type is set after both resets, for the activities started below.
        ReaderApplication.appType = Publication.Type.magazine;
        // The device's shared storage, where the OBB folder is.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private LandingActivity land() {
        // setup() takes the activity through create, start and resume; idling the looper then runs
        // the work they posted.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return landing;
    }

    private TwixlReaderAndroidActivity read(Intent intent) {
        TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    @Test
    public void extractsTheExpansionArchiveAndOpensTheReader() throws Exception {
        // The sample folder path is relative to the directory the tests run in.
        Path sample = Paths.get("stubs/platform/content/sample/publication");
        File obb = new File(app.getObbDir(), "main.100010000." + app.getPackageName() + ".obb");
        // The archive is named like an expansion file for this package, so the app finds it in its
        // OBB folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)); Stream<Path> files = Files.walk(sample)) {
            // The stream is turned into an Iterable for a plain loop, because readAllBytes throws
            // a checked IOException that a forEach lambda could not. Entry names are relative to
            // the sample folder, so the folder's layout is rebuilt at the archive's root.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(sample.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
            }
        }

        LandingActivity landing = land();
        // The copy bar at 100 shows extraction ran to the end.
        assertEquals(100, ((ProgressBar) landing.findViewById(R.id.copybar)).getProgress());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Channel-1"));
        Intent reader = shadowOf(landing).getNextStartedActivity();
        assertEquals(TwixlReaderAndroidActivity.class.getName(), reader.getComponent().getClassName());

        TwixlReaderAndroidActivity opened = read(reader);
        // The extracted sample publication opens with 3 items and its own name in the top bar.
        assertEquals(3, opened.getTotalItems());
        assertEquals("Sample Publication", ((TextView) opened.findViewById(R.id.topbarApplicationName)).getText().toString());
    }

    @Test
    public void withNothingToOpenTheErrorScreenSaysSo() {
        LandingActivity landing = land();
        // The reader is started even when there is no archive, and it reports the missing
        // publication.
        TwixlReaderAndroidActivity reader = read(shadowOf(landing).getNextStartedActivity());
        Intent error = shadowOf(reader).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        // The error screen gets its message through the extraErrorMessage extra, taken from the
        // app's not-found string.
        assertEquals(app.getString(R.string.errorPublicationNotFound), error.getStringExtra("extraErrorMessage"));
    }
}
