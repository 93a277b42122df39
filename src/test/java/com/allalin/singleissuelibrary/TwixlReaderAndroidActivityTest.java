/*
 * Drives the reader activity end to end under Robolectric against a copy of the sample
 * publication. It covers opening, paging, the table of contents, search, bookmarks, sharing, the
 * top bar, rebuilding pages, in-page links and the error screen. setUp copies the sample into the
 * app's files directory before each test. read() resets ReaderApplication and FileLocator, then
 * launches the activity with the extras the store passes. Tests act on the activity and check the
 * static state it publishes, such as ReaderApplication.currentArticle and articlemap, idling the
 * main looper after each step that posts work.
 */
package com.allalin.singleissuelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.allalin.singleissuelibrary.UIBase.longpage.LongpageFragment;
import com.allalin.singleissuelibrary.core.ArticleScrollview;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.topbar.UITopbar;
import com.allalin.singleissuelibrary.util.TpLinkUtil;
import com.allalin.singleissuelibrary.viewpager.MyPagerAdapter;

import org.apache.commons.io.FileUtils;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The reader started as the store's Read starts it, on the sample publication installed where a
 * download puts it (<kiosk root>/.sample/publication/).
 */
@RunWith(RobolectricTestRunner.class)
public class TwixlReaderAndroidActivityTest {

    /**
     * Kept so a test can delete the installed copy before the reader starts.
     */
    File publication;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline on the calling thread, so work the reader hands to them is
        // finished before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As on a device, Picasso gets its context from its provider; the licence check refuses
        // the PDF page handler.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        // Robolectric's media player stands in for the device's: each file plays a second
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        publication = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kiosk/.sample/publication");
        // The copy is made before each test, so every test starts from the sample's own files.
        FileUtils.copyDirectory(new File("stubs/platform/content/sample/publication"), publication);
    }

    public TwixlReaderAndroidActivity read() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class)
                .putExtra("appType", "kiosk").putExtra("appPath", ".sample").putExtra("showSplash", false)
                .putExtra("productTitle", "Sample").putExtra("fileType", "zip");
        // The statics are reset before every launch, so a second read() in one test, as after a
        // restart, starts the reader from that reset state.
        ReaderApplication.reset();
        FileLocator.reset();
        // setup() takes the activity through create, start, resume and visible. The idle
        // afterwards runs what those steps posted to the main looper.
        ActivityController<TwixlReaderAndroidActivity> controller = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private ListView toc(TwixlReaderAndroidActivity reader) {
        return reader.findViewById(R.id.lvTOC);
    }

    @Test
    public void opensTheDownloadedPublicationWithItsNameInTheTopBar() {
        TwixlReaderAndroidActivity reader = read();
        // The sub path joins the intent's appPath with the publication folder: ".sample" gives
        // ".sample/publication/".
        assertEquals(".sample/publication/", ReaderApplication.subPath);
        // Three items: two articles and the long page, which the table of contents test below
        // leaves out.
        assertEquals(3, reader.getTotalItems());
        assertEquals("Sample Publication", ((TextView) reader.findViewById(R.id.topbarApplicationName)).getText().toString());
        assertTrue(reader.getItemAt(0) instanceof ArticleScrollview);
    }

    @Test
    public void swipingAndScrollingFollowTheArticleAndPage() {
        TwixlReaderAndroidActivity reader = read();
        // Each setCurrentItem is followed by an idle so the pager's change reaches
        // ReaderApplication.currentArticle before it is read.
        reader.myPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ReaderApplication.currentArticle);
        reader.myPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ReaderApplication.currentArticle);
        ArticleScrollview pages = (ArticleScrollview) reader.getItemAt(0);
        // articlemap holds the page shown in each article. Scrolling article 0 down by twice the
        // screen height lands on its third page, index 2.
        pages.scrollTo(0, 2 * (int) ReaderApplication.height);
        assertEquals(2, (int) ReaderApplication.articlemap.get(0));
    }

    @Test
    public void tocListsTheJsonArticlesAndGoesToTheChosenOne() {
        TwixlReaderAndroidActivity reader = read();
        reader.topbarShowTOC();
        ListView list = toc(reader);
        // The long page is left out of the scrubber.
        assertEquals(2, list.getAdapter().getCount());
        // Clicking the second row's view goes to article 1; the idle lets the pager finish the
        // move.
        list.getAdapter().getView(1, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ReaderApplication.currentArticle);
    }

    @Test
    public void tocSearchFilters() {
        TwixlReaderAndroidActivity reader = read();
        // Searching for "story" leaves one row, whose title view reads "The story".
        reader.topbarShowSearch("story");
        assertEquals(1, toc(reader).getAdapter().getCount());
        assertEquals("The story", ((TextView) toc(reader).getAdapter().getView(0, null, toc(reader)).findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void aBookmarkedPageIsAFavouriteAfterARestart() {
        TwixlReaderAndroidActivity reader = read();
        ((ArticleScrollview) reader.getItemAt(0)).scrollTo(0, (int) ReaderApplication.height);
        // After scrolling one screen height the reader is on page 1 of article 0, so that page is
        // the one bookmarked.
        reader.findViewById(R.id.ivBookmark).performClick();
        // The bookmark list checked next comes from a fresh launch after this finish and the
        // static resets in read().
        reader.finish();

        reader = read();
        reader.topbarShowBookmarks();
        ListView list = toc(reader);
        // One row for the one bookmark. Clicking it takes article 0 back to page 1.
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) ReaderApplication.articlemap.get(0));
    }

    /** Taps share in the top bar and waits for the text it offers, made off the main thread. */
    private String sharedText(TwixlReaderAndroidActivity reader) throws Exception {
        // The share text is made off the main thread. The chooser is looked for in up to 100
        // rounds of a 20 ms sleep and a main looper idle, about two seconds.
        reader.findViewById(R.id.bShare).performClick();
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(reader).getNextStartedActivity();
        }
        // The chooser carries the share intent itself as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareBuildsItsTextFromTheSettings() throws Exception {
        TwixlReaderAndroidActivity reader = read();
        assertEquals("Read Buttons, movie, sound in Sample Publication with Revista on Google Play", sharedText(reader));
        // a dollar sign or a backslash in a name is shared as it is
        TwixlReaderAndroidActivity.publicationsettings.setName("Sample $1 \\ Publication");
        assertEquals("Read Buttons, movie, sound in Sample $1 \\ Publication with Revista on Google Play", sharedText(reader));
    }

    @Test
    public void theTopBarIsBuiltWithNoPublicationSettings() {
        TwixlReaderAndroidActivity reader = read();
        // The top bar reads the static publicationsettings. With it null the constructor must
        // still run, and the name comes out empty.
        TwixlReaderAndroidActivity.publicationsettings = null;
        new UITopbar(reader, TwixlReaderAndroidActivity.root);
        // Restored before the assertion, so the static is not left null for later code even if the
        // check fails.
        TwixlReaderAndroidActivity.publicationsettings = new Publication();
        assertEquals("", ((TextView) reader.findViewById(R.id.topbarApplicationName)).getText().toString());
    }

    @Test
    public void newArticlesRebuildThePagesAlreadyMade() {
        TwixlReaderAndroidActivity reader = read();
        // A reversed copy goes both to the static list and to the adapter. With three items the
        // long page moves from index 2 to index 0.
        ArrayList<Article> reversed = new ArrayList<>(TwixlReaderAndroidActivity.articles);
        Collections.reverse(reversed);
        TwixlReaderAndroidActivity.articles = reversed;
        MyPagerAdapter adapter = (MyPagerAdapter) reader.myPager.getAdapter();
        adapter.setArticles(reversed);
        // The idle lets the adapter rebuild the fragments it had already made.
        shadowOf(Looper.getMainLooper()).idle();
        // the long page now comes first
        assertTrue(adapter.getRegisteredFragment(0) instanceof LongpageFragment);
    }

    @Test
    public void linksMoveBetweenPagesAndArticlesAndBack() {
        TwixlReaderAndroidActivity reader = read();
        // Each link call returns true when it handled the link. next-page moves article 0 from
        // page 0 to page 1, the page link moves to article 1, and history back returns to article
        // 0 with its page still 1.
        assertTrue(TpLinkUtil.tpLinkDetect(reader, "tp-next-page://show"));
        assertEquals(1, (int) ReaderApplication.articlemap.get(0));
        assertTrue(TpLinkUtil.tpLinkDetect(reader, "tp-pagelink://Story/1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ReaderApplication.currentArticle);
        assertTrue(TpLinkUtil.tpLinkDetect(reader, "tp-history://back"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ReaderApplication.currentArticle);
        assertEquals(1, (int) ReaderApplication.articlemap.get(0));
    }

    @Test
    public void bookmarkLinksAreHandled() {
        TwixlReaderAndroidActivity reader = read();
        // A bookmark added by link shows in the bookmark list. Removing it by link empties the
        // same list without reopening it.
        assertTrue(TpLinkUtil.tpLinkDetect(reader, "tp-bookmark://add"));
        reader.topbarShowBookmarks();
        assertEquals(1, toc(reader).getAdapter().getCount());
        assertTrue(TpLinkUtil.tpLinkDetect(reader, "tp-bookmark://remove"));
        assertEquals(0, toc(reader).getAdapter().getCount());
    }

    @Test
    public void aMissingDescriptorOpensTheErrorScreen() throws Exception {
        // Deleting the installed copy leaves the reader nothing to open.
        FileUtils.deleteDirectory(publication);
        TwixlReaderAndroidActivity reader = read();
        Intent error = shadowOf(reader).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        // The error screen starts in a new task that clears the old one, and the reader finishes
        // itself.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, error.getFlags());
        assertTrue(reader.isFinishing());
        // The error screen is built from the intent the reader started.
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(reader.getString(R.string.errorPublicationNotFound), ((TextView) screen.findViewById(R.id.errorLayoutMessage)).getText().toString());
    }
}
