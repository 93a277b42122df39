/*
 * Drives TWXPdfViewActivity end to end on a three-page test issue from TestPdf. open builds the
 * store's reader options, round-trips them through a Parcel and starts the activity. The tests
 * then read pixels from the page bitmap, tap the page, or call menu and search callbacks. Each
 * page has a differently coloured block, so the pixel at (0.5, 0.3) tells which page is on screen:
 * red for the first, green for the second, blue for the third. Work posted to the main looper runs
 * only when a test idles it, and tearDown closes the licence check again.
 */
package com.allalin.pdflibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allalin.pdflibrary.list.TWXTocRecyclerViewAdapter;
import com.allalin.pdflibrary.models.TWXPdfReaderOptions;
import com.allalin.pdflibrary.models.TWXPdfSearchItem;
import com.allalin.singleissuelibrary.model.Properties;
import com.allalin.singleissuelibrary.pdf.PdfHandler;
import com.allalin.singleissuelibrary.webbrowser.TMWebBrowserActivity;
import com.foxit.sdk.PDFViewCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The PDF viewer opened the way the store opens a downloaded PDF issue, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LicensedApplication.class)
public class TWXPdfViewActivityTest {
    private static final String TITLE = "Issue 7";
    private static final String PASSWORD = "5eed";
    private File pdf;
    private TWXPdfViewActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test gets a freshly written issue in the app's files directory, protected with
        // PASSWORD.
        pdf = TestPdf.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "publication.pdf"), PASSWORD);
    }

    @After
    public void tearDown() {
        // Closes the licence check and clears the singletons, so the next test's app starts from
        // scratch.
        LicensedApplication.allow(false);
    }

    /** The error PdfHandler.onPDFException logged for the viewer. */
    static String loggedError() {
        // Reads every line Robolectric captured under the viewer's tag as one string, so callers
        // can search it for a message.
        return ShadowLog.getLogsForTag("TWXPdfViewActivity").toString();
    }

    /** Starts the viewer with the options the store builds for a downloaded PDF, parcelled as between activities. */
    static TWXPdfViewActivity open(File pdf, String password) {
        Context context = RuntimeEnvironment.getApplication();
        TWXPdfReaderOptions options = new TWXPdfReaderOptions(context, pdf.getPath(), TITLE, password);
        options.setToolbarShareButtonVisible(true);
        options.setToolbarColor(Color.parseColor("#336699"));
        options.setToolbarTextColor(Color.WHITE);
        options.setToolbarIconTintColor(Color.WHITE);
        options.setHandler(new PdfHandler(new Properties(), TITLE, pdf.getPath()));
        // Writing to the Parcel and reading back from position 0 gives the activity an unparcelled
        // copy, as a real launch between activities would. Without setDataPosition(0),
        // createFromParcel would read from the end of the data.
        Parcel parcel = Parcel.obtain();
        options.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = new Intent(context, TWXPdfViewActivity.class);
        intent.putExtra("com.allalin.EXTRA_PDF_OPTIONS", TWXPdfReaderOptions.CREATOR.createFromParcel(parcel));
        // setup() takes the activity through create, start and resume; the idle then runs what
        // those steps posted, such as loading the first page.
        ActivityController<TWXPdfViewActivity> controller = Robolectric.buildActivity(TWXPdfViewActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void open(String password) {
        activity = open(pdf, password);
    }

    private ImageView pageView() {
        // The page image is taken as the first child of the PDFViewCtrl, which is itself the first
        // child of pdf_viewer.
        PDFViewCtrl viewCtrl = (PDFViewCtrl) ((ViewGroup) activity.findViewById(R.id.pdf_viewer)).getChildAt(0);
        return (ImageView) viewCtrl.getChildAt(0);
    }

    private int shownPixel(float x, float y) {
        Bitmap bitmap = ((BitmapDrawable) pageView().getDrawable()).getBitmap();
        // Fractions are scaled to bitmap pixels and truncated. On a 200-pixel-wide bitmap, for
        // example, 0.5 gives x = 100.
        return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()));
    }

    /** Taps the shown page at a fraction of its width and height. */
    private void tapPage(float x, float y) {
        ImageView page = pageView();
        View viewCtrl = (View) page.getParent();
        // Touch coordinates are in the view control's frame, so the page's left and top offsets
        // are added to the scaled fraction.
        float px = page.getLeft() + x * page.getWidth();
        float py = page.getTop() + y * page.getHeight();
        long now = SystemClock.uptimeMillis();
        viewCtrl.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        // The up event comes 50 ms after the down event at the same point, so the pair reads as a
        // tap rather than a drag.
        viewCtrl.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list starts where the shown action bar ends. */
    private void assertBelowTheBar(View list) {
        shadowOf(Looper.getMainLooper()).idle();
        // The list's top must equal the bar's height; a list laid out under the bar would have a
        // top of 0.
        assertEquals(activity.getSupportActionBar().getHeight(), list.getTop());
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void opensWithTitleAndFirstPage() {
        open(PASSWORD);
        CharSequence title = activity.getSupportActionBar().getTitle();
        assertEquals(TITLE, title.toString());
        RelativeSizeSpan[] sizes = ((Spanned) title).getSpans(0, title.length(), RelativeSizeSpan.class);
        // The title carries a RelativeSizeSpan of exactly 1, so it is shown at the normal size.
        assertEquals(1f, sizes[0].getSizeChange(), 0f);
        // the first page's red block, on white
        assertEquals(0xffc80000, shownPixel(0.5f, 0.3f));
        assertEquals(Color.WHITE, shownPixel(0.05f, 0.95f));
        // The action bar starts hidden, and a tap on the page shows it.
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void tapShowsToolbarWithPageNumbering() {
        open(PASSWORD);
        // A tap at 0.9 of the height lands at y 270, below both the block's link and the text
        // line. It toggles the bars instead of following the link.
        tapPage(0.5f, 0.9f);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, text(R.id.page_numbering).getVisibility());
        // Page numbering counts from 1, over the issue's 3 pages.
        assertEquals("1 / 3", text(R.id.page_numbering).getText().toString());
        tapPage(0.5f, 0.9f);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, text(R.id.page_numbering).getVisibility());
    }

    @Test
    public void tocListsTopLevelEntriesAndGoesToTheirPage() {
        open(PASSWORD);
        tapPage(0.5f, 0.9f);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_toc));
        RecyclerView toc = (RecyclerView) activity.findViewById(R.id.toc_list);
        assertBelowTheBar(toc);
        // Measuring and laying the list out at 320 x 480 creates its rows, so findViewByPosition
        // can return one.
        toc.measure(0, 0);
        toc.layout(0, 0, 320, 480);
        assertEquals(View.VISIBLE, toc.getVisibility());
        // Three rows, for Intro, Fruit and Notes: the nested Cherry entry is not listed.
        assertEquals(3, toc.getAdapter().getItemCount());
        View fruit = toc.getLayoutManager().findViewByPosition(1);
        assertEquals("Fruit", ((TextView) fruit.findViewById(R.id.txt_title)).getText().toString());
        // Fruit's destination is page index 1, which is shown as "Page 2".
        assertEquals("Page 2", ((TextView) fruit.findViewById(R.id.txt_page)).getText().toString());
        fruit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, toc.getVisibility());
        // Picking a row hides the list and shows that page, whose green block is now under the
        // sampled point.
        assertEquals(0xff00a000, shownPixel(0.5f, 0.3f));
    }

    @Test
    public void tocRowReboundToAnEntryLeadingNowhereShowsNoPage() {
        open(PASSWORD);
        RecyclerView toc = (RecyclerView) activity.findViewById(R.id.toc_list);
        TWXTocRecyclerViewAdapter adapter = (TWXTocRecyclerViewAdapter) toc.getAdapter();
        TWXTocRecyclerViewAdapter.ViewHolder row = adapter.onCreateViewHolder(toc, 0);
        // The same holder is bound first to Fruit, which sets "Page 2", then to Notes, which has
        // no destination. The page text must be cleared, not left over from the earlier binding.
        adapter.onBindViewHolder(row, 1);
        adapter.onBindViewHolder(row, 2);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.txt_page)).getText().toString());
    }

    @Test
    public void searchListsHitsWithPagesAndGoesThere() throws Exception {
        open(PASSWORD);
        activity.onQueryTextChange("APPLE");
        // the search waits for typing to pause, timed by the wall clock
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ListView results = (ListView) activity.findViewById(R.id.search_list);
        // "APPLE" matches "apple" on the first and second pages despite the case, so there are two
        // results, in page order.
        assertEquals(2, results.getAdapter().getCount());
        TWXPdfSearchItem second = (TWXPdfSearchItem) results.getAdapter().getItem(1);
        // Page numbers in the results are zero-based, so 1 is the second page.
        assertEquals(1, second.getPageNumber());
        assertTrue(second.getText().contains("banana and apple"));
        // Clicking the result at position 1 shows its page, and the green block appears.
        results.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff00a000, shownPixel(0.5f, 0.3f));
    }

    @Test
    public void pageGridShowsThumbnailsAndGoesToTheTappedPage() throws Exception {
        open(PASSWORD);
        tapPage(0.5f, 0.9f);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_overview));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.page_list);
        assertBelowTheBar(grid);
        assertEquals(3, grid.getAdapter().getItemCount());
        View third = grid.getLayoutManager().findViewByPosition(2);
        assertEquals("3", ((TextView) third.findViewById(R.id.page_number)).getText().toString());
        ImageView thumbnail = (ImageView) third.findViewById(R.id.imageView);
        // The thumbnail is drawn off the main thread, so the loop polls for up to 200 rounds of 50
        // ms, about 10 s. Each round idles the looper so the finished bitmap can be set.
        for (int i = 0; i < 200 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // drawn by TWXPicassoHandler from the page: a 200x300 pt page fitted into a 160 px cell
        assertEquals(107, bitmap.getWidth());
        assertEquals(160, bitmap.getHeight());
        third.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff0000c8, shownPixel(0.5f, 0.3f));
    }

    /** The chooser a share opens; the share text is made off the main thread. */
    private Intent chooser() throws Exception {
        Intent chooser = null;
        // Polls up to 100 times at 50 ms intervals, about 5 s in all, and returns null if nothing
        // was started by then.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        return chooser;
    }

    @Test
    public void shareOffersTheIssueInAChooser() throws Exception {
        open(PASSWORD);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = chooser();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text names the title twice: once for the issue and once for the publication,
        // both taken from the handler's title.
        assertEquals("Read Issue 7 in Issue 7 with Revista on Google Play", send.getStringExtra(Intent.EXTRA_TEXT));

        // a dollar sign or a backslash in the title is shared as it is
        new PdfHandler(new Properties(), "Save $1 \\ more", pdf.getPath()).onShareButtonClicked(activity, null, pdf.getPath(), null);
        send = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read Save $1 \\ more in Save $1 \\ more with Revista on Google Play", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkTapOpensItInTheInAppBrowser() {
        open(PASSWORD);
        // A tap at 0.3 of the height hits the first page's link area, which covers the same
        // rectangle as the red block.
        tapPage(0.5f, 0.3f);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(TMWebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(TestPdf.LINK, browser.getStringExtra("url"));
        // Following a link does not toggle the bars, so the action bar stays hidden.
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void wrongPasswordReportsCouldNotLoad() {
        open("wrong");
        assertTrue(loggedError().contains("wrong password"));
        assertEquals("Could not load the pdf", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Options built straight from the path with the same wrong password yield no document from
        // getDoc.
        TWXPdfReaderOptions options = new TWXPdfReaderOptions(RuntimeEnvironment.getApplication(), pdf.getPath(), TITLE, "wrong");
        options.setHandler(new PdfHandler(new Properties(), TITLE, pdf.getPath()));
        assertNull(options.getDoc());
    }

    @Test
    public void cancelledPermissionRequestClosesTheViewer() {
        open(PASSWORD);
        // Empty permission and result arrays stand for a request the user cancelled.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }
}
