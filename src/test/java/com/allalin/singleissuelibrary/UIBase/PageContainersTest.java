/*
 * Opens the sample in the reader, goes to a page of its first article and checks the containers
 * built there. These are multistates with autoplay, swipes and full screen; the loading message;
 * vertical, horizontal and zoom scrollables with their movies, web viewers, tiles and paging; and
 * the long page that loads strips as it scrolls. Some tests change the publication's model, adding
 * movies or web viewers or resizing content, after the sample is open but before its page is
 * shown, so the views are built from the changed model. Shared helpers from PageElementsTest open
 * the sample, advance time, tap and count open files. The helpers here find views, send touches
 * and poll for loaded images.
 */
package com.allalin.singleissuelibrary.UIBase;

import static com.allalin.singleissuelibrary.UIBase.PageElementsTest.idle;
import static com.allalin.singleissuelibrary.UIBase.PageElementsTest.openFiles;
import static com.allalin.singleissuelibrary.UIBase.PageElementsTest.openSample;
import static com.allalin.singleissuelibrary.UIBase.PageElementsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.pdflibrary.LicensedApplication;
import com.allalin.pdflibrary.view.TWXPdfViewer;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageBackgroundContainer;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageScrollview;
import com.allalin.singleissuelibrary.UIBase.multistate.MultistateViewFlipper;
import com.allalin.singleissuelibrary.UIBase.scrollable.ScrollableBackgroundContainer;
import com.allalin.singleissuelibrary.UIBase.scrollable.ScrollableHorizontalView;
import com.allalin.singleissuelibrary.UIBase.scrollable.ScrollableView;
import com.allalin.singleissuelibrary.UIBase.scrollable.ScrollableZoomView;
import com.allalin.singleissuelibrary.UIBase.webview.UIWebview;
import com.allalin.singleissuelibrary.core.ArticleScrollview;
import com.allalin.singleissuelibrary.core.ProgressHUD;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.model.Scrollable;
import com.allalin.singleissuelibrary.model.State;
import com.allalin.singleissuelibrary.model.Webviewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

/**
 * The containers on the sample publication's pages: multistate, scrollables and long page, in the
 * reader as the store opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PageContainersTest {

    @After
    public void tearDown() {
        // The licence answer goes back to refused after every test, so a test run under
        // LicensedApplication leaves it refused for the next one.
        LicensedApplication.allow(false);
    }

    private static TwixlReaderAndroidActivity onPage(int page) throws Exception {
        return toPage(openSample(), page);
    }

    /**
     * Steps article 0 forward one page per call, so page 2 takes two next(false) calls from the
     * first page. idle(0) then runs what the moves posted.
     */
    private static TwixlReaderAndroidActivity toPage(TwixlReaderAndroidActivity reader, int page) {
        for (int i = 0; i < page; i++) {
            ((ArticleScrollview) reader.getItemAt(0)).next(false);
        }
        idle(0);
        return reader;
    }

    /** The scrollables of the sample's third page, which a test may change before the page shows. */
    private static ArrayList<Scrollable> scrollables() {
        // Index 2 of article 0's pages is the third page, the one onPage(2) and toPage(reader, 2)
        // show.
        return Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(0)).get(2).getScrollables();
    }

    /**
     * Searches depth first, the view itself before its children, so results come in layout order.
     * Matches are appended to found, which is returned, so a caller can pass a list it already
     * holds.
     */
    private static <T extends View> ArrayList<T> find(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static Object slide(MultistateViewFlipper flipper) {
        // The current state's first child carries its image path as its tag, e.g.
        // images/state_1.png.
        return ((ViewGroup) flipper.getCurrentView()).getChildAt(0).getTag();
    }

    private static void touch(View view, int action, float x, float y, long at) {
        // Each event uses its own time as both down time and event time, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0));
    }

    /** A finger's fling to the right, which shows a multistate's previous state. */
    private static void swipeRight(View view) {
        long now = SystemClock.uptimeMillis();
        // Moves 100 px right, with 2 px of drift, in 40 ms.
        touch(view, MotionEvent.ACTION_DOWN, 50, 50, now);
        touch(view, MotionEvent.ACTION_MOVE, 120, 52, now + 20);
        touch(view, MotionEvent.ACTION_UP, 150, 52, now + 40);
    }

    /** A finger's drag down or up the view, from one y to another. */
    private static void drag(View view, float fromY, float toY, long at) {
        // No move events come in between: the up arrives 50 ms later at the new y.
        touch(view, MotionEvent.ACTION_DOWN, 50, fromY, at);
        touch(view, MotionEvent.ACTION_UP, 50, toY, at + 50);
    }

    @Test
    public void aMultistateShowsItsFirstStateAutoplaysSwipesAndGoesFullScreenAndBack() throws Exception {
        TwixlReaderAndroidActivity reader = onPage(1);
        // 3 is the multistate's id in the sample, which the flipper carries as its view id.
        MultistateViewFlipper flipper = (MultistateViewFlipper) reader.getInteractiveContainer().findViewById(3);
        assertEquals("images/state_1.png", slide(flipper));

        // delay and interval: 4 seconds to the second state
        idle(4500);
        // 4.5 s covers the 4 s to the step plus the half-second transition.
        assertEquals("images/state_2.png", slide(flipper));

        // The fling right goes back one state, here from the second to the first.
        swipeRight(flipper);
        idle(600);
        assertEquals("images/state_1.png", slide(flipper));

        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart on one spot make a double tap, which opens the multistate full
        // screen.
        touch(flipper, MotionEvent.ACTION_DOWN, 50, 50, now);
        touch(flipper, MotionEvent.ACTION_UP, 50, 50, now + 10);
        touch(flipper, MotionEvent.ACTION_DOWN, 50, 50, now + 100);
        touch(flipper, MotionEvent.ACTION_UP, 50, 50, now + 110);
        idle(600);
        assertTrue(reader.isMultistateFullscreen);
        // The close button is found by the tag prefix followed by the multistate's id, 3.
        reader.getInteractiveContainer().findViewWithTag(MultistateViewFlipper.CLOSE_BUTTON_TAG_PREFIX + 3).performClick();
        idle(600);
        assertFalse(reader.isMultistateFullscreen);
    }

    @Test
    public void aSecondLoadingMessageLeavesNoFirstOneShowing() throws Exception {
        TwixlReaderAndroidActivity reader = openSample();
        // Each call opens a dialog, and the one dismiss must leave neither of them showing.
        ProgressHUD.showMessage("Loading", reader);
        Dialog first = ShadowDialog.getLatestDialog();
        ProgressHUD.showMessage("Loading", reader);
        ProgressHUD.dismiss();
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSwipeWhileAnAutoplayStepIsPendingLeavesOneStepAnInterval() throws Exception {
        TwixlReaderAndroidActivity reader = onPage(1);
        MultistateViewFlipper flipper = (MultistateViewFlipper) reader.getInteractiveContainer().findViewById(3);
        // The second state comes after 4 seconds, the next step is due 3.5 seconds later
        idle(5500);
        swipeRight(flipper);
        idle(3000);
        assertEquals("images/state_1.png", slide(flipper));
        idle(1000);
        assertEquals("images/state_2.png", slide(flipper));
    }

    @Test
    public void aSoundThatStartsWhileAMultistateMovesToAStateWithAMovieLeavesTheMovieToCome() throws Exception {
        TwixlReaderAndroidActivity reader = openSample();
        // The first multistate on the sample's second page. Its second state gets a movie with id
        // 9 before the page is built, and its first sound is used below.
        State second = Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(0)).get(1).getMultistates().get(0).getStates().get(1);
        Movie movie = new Movie();
        movie.setId(9);
        movie.setUrl("movies/clip.mp4");
        movie.setW(200);
        movie.setH(100);
        second.getMovies().add(movie);
        toPage(reader, 1);
        // The second state comes after 4 seconds, its movie after the half second transition
        idle(4100);
        // At 4.1 s the state has changed but its movie still waits on the transition. Starting a
        // sound then must not stop the movie, which must show by 4.6 s under the tag movie9.
        UISound.createAudio(reader, second.getSounds().get(0), 0);
        idle(500);
        assertNotNull(reader.getInteractiveContainer().findViewWithTag("movie9"));
    }

    @Test
    public void scrollablesScrollTheirContentWithItsMoviesAndWebViewersAndCloseTheirImages() throws Exception {
        TwixlReaderAndroidActivity reader = onPage(2);
        View page = reader.getInteractiveContainer();
        // The third page holds one of each scrollable kind: movie5 and one web viewer in the
        // vertical one, movie6 in the horizontal one.
        ScrollableView vertical = find(page, ScrollableView.class, new ArrayList<ScrollableView>()).get(0);
        ScrollableHorizontalView horizontal = find(page, ScrollableHorizontalView.class, new ArrayList<ScrollableHorizontalView>()).get(0);
        ArrayList<ScrollableZoomView> zooms = find(page, ScrollableZoomView.class, new ArrayList<ScrollableZoomView>());
        assertEquals(1, zooms.size());

        assertNotNull(vertical.findViewWithTag("movie5"));
        assertEquals(1, find(vertical, UIWebview.class, new ArrayList<UIWebview>()).size());
        assertNotNull(horizontal.findViewWithTag("movie6"));

        // Each scrollable moves its content by exactly the requested amount in its own direction.
        vertical.scrollTo(0, 100);
        assertEquals(100, vertical.getScrollY());
        horizontal.scrollTo(100, 0);
        assertEquals(100, horizontal.getScrollX());

        // Each reads its image on a thread of its own and closes it before showing it
        for (int i = 0; i < 250 && (find(horizontal, ImageView.class, new ArrayList<ImageView>()).isEmpty() || find(zooms.get(0), ImageView.class, new ArrayList<ImageView>()).isEmpty()); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals(0, openFiles("images/scroll_horizontal.png") + openFiles("images/scroll_zoom.png"));
    }

    @Test
    @Config(application = LicensedApplication.class)
    public void aLongPageLoadsItsStripsAsItScrolls() throws Exception {
        TwixlReaderAndroidActivity reader = openSample();
        // Item 2 is the long page.
        reader.myPager.setCurrentItem(2);
        idle(0);
        LongpageScrollview longpage = (LongpageScrollview) reader.getItemAt(2);
        ArrayList<android.widget.ImageView> strips = find(longpage, android.widget.ImageView.class, new ArrayList<android.widget.ImageView>());
        // The second to last image view in layout order, which has no drawable until the scroll
        // reaches it.
        android.widget.ImageView last = strips.get(strips.size() - 2);
        assertNull(last.getDrawable());
        // Scrolls in 50 px steps from the top through the whole content height, as a finger would.
        for (int y = 0; y <= longpage.getChildAt(0).getHeight(); y += 50) {
            longpage.scrollTo(0, y);
        }
        assertTrue(loaded(last));
    }

    /** Whether the image shows a bitmap, or does so within five seconds (a cleared one shows none). */
    private static boolean loaded(ImageView image) throws InterruptedException {
        // Tries for up to 250 rounds of a 20 ms sleep and a 20 ms idle. Only a BitmapDrawable
        // holding a bitmap counts, so a cleared strip is not taken as loaded.
        for (int i = 0; i < 250; i++) {
            if (image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
                return true;
            }
            Thread.sleep(20);
            idle(20);
        }
        return false;
    }

    /** The sample's long page at four times its size (sixteen strips), in the reader. */
    private static LongpageScrollview largeLongPage() throws Exception {
        TwixlReaderAndroidActivity reader = openSample();
        Page page = Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(2)).get(0);
        // The page model is scaled before item 2 is shown, so the long page is built at the larger
        // size.
        page.setWidth(page.getWidth() * 4);
        page.setHeight(page.getHeight() * 4);
        reader.myPager.setCurrentItem(2);
        idle(0);
        return (LongpageScrollview) reader.getItemAt(2);
    }

    /** The long page's strip that holds y. */
    private static ImageView stripAt(LongpageScrollview longpage, int y) {
        ViewGroup strips = find(longpage, LongpageBackgroundContainer.class, new ArrayList<LongpageBackgroundContainer>()).get(0);
        // Walks the strips in child order and returns the first whose bottom, topMargin plus
        // height, lies below y. y must fall within the strips: with strips at 0–999 and 1000–1999,
        // y 1500 gives the second.
        for (int i = 0; ; i++) {
            RelativeLayout.LayoutParams strip = (RelativeLayout.LayoutParams) strips.getChildAt(i).getLayoutParams();
            if (y < strip.topMargin + strip.height) {
                return (ImageView) strips.getChildAt(i);
            }
        }
    }

    private static void scrollStepwise(LongpageScrollview longpage, int from, int to) {
        for (int step = 0; step <= 100; step++) {
            // Visits 101 positions, from "from" to "to" inclusive. Multiplying before dividing
            // hits both ends exactly: 0 to 1000 goes in 10 px steps.
            longpage.scrollTo(0, from + (to - from) * step / 100);
        }
    }

    @Test
    @Config(application = LicensedApplication.class)
    public void aLongPageScrolledFarAtOnceLoadsTheStripsItShows() throws Exception {
        LongpageScrollview longpage = largeLongPage();
        // Content height less viewport height is the furthest scroll. Jumping straight there skips
        // every strip in between.
        int bottom = longpage.getChildAt(0).getHeight() - longpage.getHeight();
        longpage.scrollTo(0, bottom);
        assertTrue(loaded(stripAt(longpage, bottom)));
    }

    @Test
    @Config(application = LicensedApplication.class)
    public void aLongPageSentToTheTopOrBottomItIsAtStillLoadsItsStripsLater() throws Exception {
        LongpageScrollview longpage = largeLongPage();
        int bottom = longpage.getChildAt(0).getHeight() - longpage.getHeight();
        // scrollToTop is called when already at the top, and scrollToBottom when already at the
        // bottom after stepping down. Neither call moves the page, and the strips must still load
        // on the steps that follow.
        longpage.scrollToTop();
        idle(0);
        scrollStepwise(longpage, 0, bottom);
        longpage.scrollToBottom();
        idle(0);
        scrollStepwise(longpage, bottom, bottom / 2);
        assertTrue(loaded(stripAt(longpage, bottom / 2)));

        // After a round trip to the top and back, the middle strip must again be found loaded.
        scrollStepwise(longpage, bottom / 2, 0);
        scrollStepwise(longpage, 0, bottom / 2);
        assertTrue(loaded(stripAt(longpage, bottom / 2)));
    }

    /**
     * On a device a prepared sound is told so once, after prepare() has returned.
     */
    private static void prepared() {
        // The listener fires only in PREPARED. A started player is in another state, so calling
        // this twice never reports one preparation twice.
        if (UISound.audiostream != null && shadowOf(UISound.audiostream).getState() == ShadowMediaPlayer.State.PREPARED) {
            shadowOf(UISound.audiostream).invokePreparedListener();
        }
    }

    @Test
    public void aTapOnAButtonOnAMultistatesStatePlaysThatStatesSoundOnce() throws Exception {
        TwixlReaderAndroidActivity reader = onPage(1);
        MultistateViewFlipper flipper = (MultistateViewFlipper) reader.getInteractiveContainer().findViewById(3);
        // The second state comes after 4 seconds, its button half a second later
        idle(5000);
        // Taps 5 px inside the second state's sound button.
        tap(reader, flipper.findViewWithTag("images/button_sound.png"), 5, 5, SystemClock.uptimeMillis());
        idle(0);
        // prepared() runs once after the tap and once after the half second, since the sound may
        // be made in either. 4 is the id of the sound on that state.
        prepared();
        idle(500);
        prepared();
        assertEquals(4, UISound.mSound.getId());
        assertTrue(UISound.audiostream.isPlaying());
    }

    /** The reader draws, as a device does each frame: views that animate take their next step. */
    private static void draw(TwixlReaderAndroidActivity reader) {
        // A 1×1 bitmap is enough: drawing the decor view runs the draw pass in which animating
        // views advance.
        reader.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    }

    /** The width the tile shows at, after the reader has drawn. */
    private static float shown(TwixlReaderAndroidActivity reader, ScrollableZoomView zoom, View tile) {
        draw(reader);
        // The width on screen is the tile's laid-out width times the scale of the zoom's content
        // view.
        return tile.getWidth() * zoom.getChildAt(0).getScaleX();
    }

    @Test
    public void aPdfWebViewerInAScrollableSitsAtItsPosition() throws Exception {
        TwixlReaderAndroidActivity reader = openSample();
        // A 100×100 PDF web viewer at 20,40 is added to each scrollable before the page is shown,
        // so with three scrollables three viewers are expected.
        for (Scrollable scrollable : scrollables()) {
            Webviewer pdf = new Webviewer();
            pdf.setUrl("webresource://doc.pdf");
            pdf.setX(20);
            pdf.setY(40);
            pdf.setW(100);
            pdf.setH(100);
            scrollable.getWebviewers().add(pdf);
        }
        toPage(reader, 2);
        ArrayList<TWXPdfViewer> viewers = find(reader.getInteractiveContainer(), TWXPdfViewer.class, new ArrayList<TWXPdfViewer>());
        assertEquals(3, viewers.size());
        for (TWXPdfViewer viewer : viewers) {
            RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) viewer.getLayoutParams();
            // Positions are multiplied by ReaderApplication.scale and rounded: with scale 1.5 the
            // margins are 30 and 60.
            assertEquals(Math.round(20 * ReaderApplication.scale), at.leftMargin);
            assertEquals(Math.round(40 * ReaderApplication.scale), at.topMargin);
        }
    }

    @Test
    @Config(application = LicensedApplication.class)
    public void aWideHorizontalScrollablesTilesKeepTheSizeOfTheImageOrPdfPageTheyCut() throws Exception {
        TwixlReaderAndroidActivity reader = openSample();
        ArrayList<Scrollable> scrollables = scrollables();
        // A PDF scrollable is added to the third page's model.
        Scrollable pdf = new Scrollable();
        pdf.setFile("WebResources/doc.pdf");
        pdf.setW(300);
        pdf.setH(300);
        scrollables.add(pdf);
        // Past 2048 px on screen, content is cut into tiles
        for (Scrollable scrollable : new Scrollable[] {scrollables.get(1), pdf}) {
            // The second scrollable and the PDF one get 6000-wide content, and they are the two
            // horizontals found below.
            scrollable.setContentW(6000);
            scrollable.setContentH(300);
        }
        toPage(reader, 2);
        ArrayList<ScrollableHorizontalView> horizontals = find(reader.getInteractiveContainer(), ScrollableHorizontalView.class, new ArrayList<ScrollableHorizontalView>());
        assertEquals(2, horizontals.size());
        for (ScrollableHorizontalView horizontal : horizontals) {
            ViewGroup tiles = find(horizontal, ScrollableBackgroundContainer.class, new ArrayList<ScrollableBackgroundContainer>()).get(0);
            // Each container is polled for up to five seconds until its first tile appears.
            for (int i = 0; i < 250 && tiles.getChildCount() == 0; i++) {
                Thread.sleep(20);
                idle(20);
            }
            ImageView tile = (ImageView) tiles.getChildAt(0);
            // The first tile's laid-out width equals its bitmap's width, i.e. it is shown at the
            // size it was cut.
            assertEquals(((BitmapDrawable) tile.getDrawable()).getBitmap().getWidth(), tile.getLayoutParams().width);
        }
    }

    @Test
    public void pagingScrollablesSnapADragToAPageAndPageOnAfterADragPastTheirEnd() throws Exception {
        TwixlReaderAndroidActivity reader = onPage(2);
        View page = reader.getInteractiveContainer();
        ScrollableView vertical = find(page, ScrollableView.class, new ArrayList<ScrollableView>()).get(0);
        ScrollableZoomView zoom = find(page, ScrollableZoomView.class, new ArrayList<ScrollableZoomView>()).get(0);
        // Paging is switched on in the model of the page already shown, after its views were
        // built.
        for (Scrollable scrollable : reader.getCurrentPageObject().getScrollables()) {
            scrollable.setEnablePaging(true);
        }
        // A drag down at the top, then one up: the second frame
        long now = SystemClock.uptimeMillis();
        drag(vertical, 10, 110, now);
        drag(vertical, 110, 10, now + 500);
        idle(1000);
        draw(reader);
        // Snapped to the second frame means scrolled down by exactly one view height.
        assertEquals(vertical.getHeight(), vertical.getScrollY());

        now = SystemClock.uptimeMillis();
        // A double tap zooms in first, so the content can move sideways. The translation it then
        // has is noted below.
        tap(reader, zoom, 20, 20, now);
        tap(reader, zoom, 20, 20, now + 100);
        idle(500);
        draw(reader);
        float shown = zoom.getChildAt(0).getTranslationX();
        // 30 px to the left, a fifth of the 150 a page step takes: back where it was
        now = SystemClock.uptimeMillis();
        // Moves 30 px left in two 15 px steps over 60 ms, then lifts.
        touch(zoom, MotionEvent.ACTION_DOWN, 100, 50, now);
        touch(zoom, MotionEvent.ACTION_MOVE, 85, 50, now + 20);
        touch(zoom, MotionEvent.ACTION_MOVE, 70, 50, now + 40);
        touch(zoom, MotionEvent.ACTION_UP, 70, 50, now + 60);
        idle(500);
        draw(reader);
        // Within 1 px of the noted translation: the drag was too short to step a page.
        assertEquals(shown, zoom.getChildAt(0).getTranslationX(), 1);
    }


    @Test
    public void aZoomScrollableFillsItsFrameAndADoubleTapZoomsToOneToOneAndBack() throws Exception {
        TwixlReaderAndroidActivity reader = onPage(2);
        ScrollableZoomView zoom = find(reader.getInteractiveContainer(), ScrollableZoomView.class, new ArrayList<ScrollableZoomView>()).get(0);
        // Tiles arrive from background work, so find refills the same list until it holds one.
        ArrayList<ImageView> tiles = find(zoom, ImageView.class, new ArrayList<ImageView>());
        for (int i = 0; i < 100 && tiles.isEmpty(); i++) {
            Thread.sleep(20);
            idle(20);
            find(zoom, ImageView.class, tiles);
        }
        // Before any zoom, the tile fills the zoom view's full width.
        assertEquals(zoom.getWidth(), shown(reader, zoom, tiles.get(0)), 1);

        long now = SystemClock.uptimeMillis();
        tap(reader, zoom, 20, 20, now);
        tap(reader, zoom, 20, 20, now + 100);
        idle(500);
        // At one to one, the tile shows 600 units of width times ReaderApplication.scale.
        assertEquals(Math.round(600 * ReaderApplication.scale), shown(reader, zoom, tiles.get(0)), 1);
        // A double tap is no single tap: the top bar stays hidden
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.rlTopbar).getVisibility());

        now = SystemClock.uptimeMillis();
        tap(reader, zoom, 20, 20, now);
        tap(reader, zoom, 20, 20, now + 100);
        idle(500);
        // A second double tap goes back to filling the frame.
        assertEquals(zoom.getWidth(), shown(reader, zoom, tiles.get(0)), 1);
    }
}
