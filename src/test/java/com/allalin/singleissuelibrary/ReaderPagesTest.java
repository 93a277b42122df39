/*
 * Launches the reader on the sample publication in two setups and checks whether the first page's
 * image has loaded. firstPage() installs the sample, starts the reader and polls the page's load
 * flag. One test runs under LicensedApplication and expects the image; the other runs under the
 * default application and expects none. tearDown sets the licence answer back to refused after
 * each test.
 */
package com.allalin.singleissuelibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.allalin.pdflibrary.LicensedApplication;
import com.allalin.singleissuelibrary.core.PageImageView;
import com.squareup.picasso.PicassoProvider;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

/**
 * The reader's page images come through TWXPicassoHandler, which the PDF SDK's licence check
 * guards: they show when the test's own call lets the app in, and stay blank when it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPagesTest {

    @After
    public void tearDown() {
        // The licence answer is set through a static call, so it is put back to refused after
        // every test, whichever application the test ran under.
        LicensedApplication.allow(false);
    }

    private PageImageView firstPage() throws Exception {
        // AsyncTasks run inline on the calling thread, so the reader's queued loading work is done
        // before the call that queued it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        // Robolectric's media player stands in for the device's: each file plays a second
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The sample goes under kiosk/.sample in the files directory, which matches the appType
        // and appPath extras on the intent below.
        FileUtils.copyDirectory(new File("stubs/platform/content/sample/publication"),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "kiosk/.sample/publication"));
        ReaderApplication.reset();
        FileLocator.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class)
                .putExtra("appType", "kiosk").putExtra("appPath", ".sample");
        TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
        // The first page view sits two levels down in the first item's view tree, and the cast
        // assumes that layout.
        PageImageView page = (PageImageView) ((ViewGroup) reader.getItemAt(0).getChildAt(0)).getChildAt(0);
        // Polls for at most 100 rounds, about two seconds in all. Each round sleeps 20 ms of real
        // time for work on other threads and advances the paused main looper by 20 ms. The page is
        // returned whether or not it loaded, which the refused test relies on.
        for (int i = 0; i < 100 && !page.isImageLoaded(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return page;
    }

    @Test
    @Config(application = LicensedApplication.class)
    public void behindTheLicenceThePageImageShows() throws Exception {
        assertTrue(firstPage().isImageLoaded());
    }

    @Test
    public void withTheLicenceRefusedThePageStaysBlank() throws Exception {
        assertFalse(firstPage().isImageLoaded());
    }
}
