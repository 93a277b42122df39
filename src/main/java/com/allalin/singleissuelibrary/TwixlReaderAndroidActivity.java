/*
 * Opens the publication named by the launching extras and runs the whole reading screen from one
 * activity. onCreate stores the type and folder in ReaderApplication and starts
 * PublicationParsingTask; renderXML later fits the first page to the screen and builds the pager
 * and the top bar. All navigation ends in goToArticleAndPage, which clamps the page into
 * articlemap and then either moves the pager or, for the article already shown, calls
 * articleChanged directly; links also push the place they leave onto history for goBack. Taps
 * arrive in screen coordinates and are tested against the current page's model elements, scaled by
 * ReaderApplication.scale.
 */
package com.allalin.singleissuelibrary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.allalin.singleissuelibrary.UIBase.UIAction;
import com.allalin.singleissuelibrary.UIBase.UIBackgroundMusic;
import com.allalin.singleissuelibrary.UIBase.UIButton;
import com.allalin.singleissuelibrary.UIBase.UISound;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageFragment;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageScrollview;
import com.allalin.singleissuelibrary.UIBase.movie.MovieArea;
import com.allalin.singleissuelibrary.UIBase.multistate.MultistateViewFlipper;
import com.allalin.singleissuelibrary.UIBase.webview.TMWeboverlayWebview;
import com.allalin.singleissuelibrary.UIBase.webview.UIEmbeddedWebbrowser;
import com.allalin.singleissuelibrary.UIBase.webview.UIWeboverlay;
import com.allalin.singleissuelibrary.core.ArticleFragment;
import com.allalin.singleissuelibrary.core.ArticleScrollview;
import com.allalin.singleissuelibrary.core.PageInteractiveContent;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Action;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.JsonArticle;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Multistate;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.model.Properties;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.model.Scrollable;
import com.allalin.singleissuelibrary.model.Sound;
import com.allalin.singleissuelibrary.model.TMButton;
import com.allalin.singleissuelibrary.tasks.PublicationParsingTask;
import com.allalin.singleissuelibrary.topbar.UITopbar;
import com.allalin.singleissuelibrary.util.VersionUtil;
import com.allalin.singleissuelibrary.viewpager.MyPagerAdapter;
import com.allalin.singleissuelibrary.viewpager.TMViewPager;
import com.allalin.singleissuelibrary.webbrowser.TMWebBrowserActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The reader. It opens the publication the launching extras name ("appType", and "appPath", the
 * issue folder under the kiosk root), parses its descriptor with PublicationParsingTask and then,
 * in renderXML, shows the articles side by side in a TMViewPager, each article's pages stacked in
 * an ArticleScrollview, with UITopbar over them. ReaderApplication.currentArticle and articlemap
 * follow the article and page on screen.
 */
public class TwixlReaderAndroidActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Indexes into this list are the article positions used by the pager, articlemap and history.
     */
    public static ArrayList<Article> articles = new ArrayList<Article>();
    public static Publication publicationsettings = new Publication();
    /**
     * Set from the configuration in onCreate; true for every orientation that is not landscape,
     * including an undefined one.
     */
    public static boolean isPortrait = true;
    public static ArrayList<JsonArticle> json_articles;
    /**
     * Static so that other reader views can reach the layout root; each onCreate reassigns it.
     */
    public static RelativeLayout root;

    public Properties properties = new Properties();
    public boolean closeActionbar = true;
    public boolean fromFullScreen;
    public FrameLayout mCustomViewContainer;
    public TMViewPager myPager;
    public boolean isMultistateFullscreen;
    public MultistateViewFlipper currentFullscreenVF;
    public TMWeboverlayWebview mWeboverlay;
    public UIEmbeddedWebbrowser mEmbeddedWebview;
    public boolean EmbeddedWebviewerShown;
    // Ids of the web viewers that show a loading cover
    public ArrayList<Integer> visibleloadings = new ArrayList<Integer>();
    private MyPagerAdapter pagerAdapter;
    private UITopbar topbar;
    /**
     * Created on the first progress report and dropped by hideBarDialog, so each download gets a
     * new dialog.
     */
    private ProgressDialog barDialog;
    // Article and page index left by each link, for tp-history://back.
    private ArrayDeque<int[]> history = new ArrayDeque<int[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(getClass(), "onCreate");
        // Registered first so that views and tasks created below can reach the activity through
        // ReaderApplication.
        ReaderApplication.readeractivity = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("appType") != null) {
                // valueOf needs the exact constant name; an unknown value throws
                // IllegalArgumentException and the launch fails.
                ReaderApplication.appType = Publication.Type.valueOf(extras.getString("appType"));
            }
            if (extras.getString("appPath") != null) {
                // Example: appPath "issue1" gives subPath "issue1/publication/"; without the
                // extra, the earlier subPath stays.
                ReaderApplication.subPath = extras.getString("appPath") + "/publication/";
            }
            if (extras.getString("productTitle") != null) {
                setTitle(extras.getString("productTitle"));
            }
        }
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        setContentView(R.layout.reader);
        root = findViewById(R.id.rlRoot);
        mCustomViewContainer = findViewById(R.id.customViewContainer);
        myPager = findViewById(R.id.viewpager);
        Analytics.initAnalytics(this);
        // Started last, because renderXML, which runs once parsing succeeds, needs root and
        // myPager looked up above.
        new PublicationParsingTask(this, Util.getPublicationXml(this)).execute(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background music follows the activity: it pauses here and resumes in onResume.
        UIBackgroundMusic.onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UIBackgroundMusic.onActivityResume();
    }

    /**
     * Runs once parsing succeeded: fits the first page to the screen (scale and the margins
     * around it), builds the top bar and the pager, and opens the current article.
     */
    public void renderXML() {
        TMLog.ed(getClass(), "renderXML");
        // The first page of the first article alone sets the scale and margins for the whole
        // publication; with no pages they keep their earlier values.
        ArrayList<Page> pages = Util.getCorrectPages(articles.get(0));
        if (!pages.isEmpty()) {
            Page page = pages.get(0);
            // Fits the page inside the screen and keeps its aspect ratio. Example: a 1600x2560
            // screen and an 800x1024 page give scale 2, since the width is the tighter side;
            // offsetX is 0 and offsetY is (2560 - 2048) / 2 = 256.
            ReaderApplication.scale = Math.min(ReaderApplication.width / page.getWidth(), ReaderApplication.height / page.getHeight());
            ReaderApplication.offsetX = (ReaderApplication.width - page.getWidth() * ReaderApplication.scale) / 2;
            ReaderApplication.offsetY = (ReaderApplication.height - page.getHeight() * ReaderApplication.scale) / 2;
        }
        topbar = new UITopbar(this, root);
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), articles);
        // The adapter's first fragment opens at this article and page by itself, because
        // articleChanged cannot reach a fragment whose view is not made yet.
        pagerAdapter.initialArticleName = getCurrentArticle().getName();
        pagerAdapter.initialPageIdx = ReaderApplication.articlemap.get(ReaderApplication.currentArticle);
        myPager.linkActivity(this);
        myPager.setPagingEnabled(true);
        myPager.setAdapter(pagerAdapter);
        // Jumps without animation. The listener is added only after this, so the jump does not
        // fire articleChanged; it is called explicitly below.
        myPager.setCurrentItem(ReaderApplication.currentArticle, false);
        myPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                articleChanged(position);
            }
        });
        UIBackgroundMusic.setup(this, ReaderApplication.currentArticle);
        articleChanged(ReaderApplication.currentArticle);
        VersionUtil.showVersionWarningIfNeeded();
    }

    /**
     * The article at position is on screen: its fragment shows the page articlemap holds for it.
     * A fragment whose view is not made yet does that itself (MyPagerAdapter's initial article).
     */
    private void articleChanged(int position) {
        TMLog.ed(getClass(), "articleChanged");
        // The article left behind stops its movies and slideshows
        if (position != ReaderApplication.currentArticle) {
            stopAutoPlay();
        }
        // Updated only after stopAutoPlay, which finds the page to stop through this value, so the
        // article being left is the one stopped.
        ReaderApplication.currentArticle = position;
        UIBackgroundMusic.pageChanged(position);
        Fragment fragment = pagerAdapter.getRegisteredFragment(position);
        // A fragment without its scroll view yet shows the stored page on its own once the view is
        // made.
        if (fragment instanceof ArticleFragment && ((ArticleFragment) fragment).articleScrollview != null) {
            ((ArticleFragment) fragment).processOnStart(ReaderApplication.articlemap.get(position));
        } else if (fragment instanceof LongpageFragment) {
            ((LongpageFragment) fragment).processOnStart();
        }
        topbar.showIsBookmarked();
        Analytics.trackPageView(false, new String[0]);
    }

    /**
     * Called by an ArticleScrollview whose page on screen changed.
     */
    public void pageChanged(int article, int page) {
        // Stored for every article, including ones off screen, so returning to an article lands on
        // its last page; the top bar and analytics react only for the article shown.
        ReaderApplication.articlemap.put(article, page);
        if (article == ReaderApplication.currentArticle) {
            topbar.showIsBookmarked();
            Analytics.trackPageView(true, new String[0]);
        }
    }

    /**
     * Goes to an article and page. The page is 1-based, and 0 means the first page, so both the
     * links' page 0 and the TOC's human page numbers land right.
     */
    public void doArticleAndPageLink(int article, int page, boolean animate) {
        TMLog.ed(getClass(), "doArticleAndPageLink");
        // An out-of-range article is ignored and leaves history unchanged.
        if (article < 0 || article >= getTotalItems()) {
            return;
        }
        // The page left behind is stored 0-based, as articlemap holds it, and goBack passes it on
        // unchanged.
        history.push(new int[]{ReaderApplication.currentArticle, ReaderApplication.articlemap.get(ReaderApplication.currentArticle)});
        // Example: page 3 becomes index 2; page 0 becomes -1, which goToArticleAndPage clamps to
        // 0.
        goToArticleAndPage(article, page - 1, animate);
    }

    private void goToArticleAndPage(int article, int pageIdx, boolean animate) {
        int last = Util.getCorrectPages(articles.get(article)).size() - 1;
        // Clamped into 0..last: with 5 pages, index 9 becomes 4 and -1 becomes 0. It is stored
        // before the pager moves, so the fragment that becomes current reads the new page.
        ReaderApplication.articlemap.put(article, Math.max(Math.min(pageIdx, last), 0));
        // For the article already shown, articleChanged is called directly to move its scroll
        // view; otherwise the pager's listener calls it once the article is selected.
        if (article == ReaderApplication.currentArticle) {
            articleChanged(article);
        } else {
            myPager.setCurrentItem(article, animate);
        }
    }

    public void goBack() {
        TMLog.ed(getClass(), "goBack");
        // goBack pushes nothing, so repeated backs walk further into history; with an empty
        // history it does nothing.
        if (!history.isEmpty()) {
            int[] place = history.pop();
            goToArticleAndPage(place[0], place[1], true);
        }
    }

    /**
     * tp-pagelink://<article name>/<page> and navto://<article name>/<page>. The name is matched
     * ignoring case, since TpLinkUtil lower-cases the link; the page is 1-based, none meaning the
     * first.
     */
    public void checkForTpPagelink(String link) {
        TMLog.ed(getClass(), "checkForTpPagelink");
        Uri uri = Uri.parse(link);
        int page = 0;
        try {
            page = Integer.parseInt(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            TMLog.w(getClass(), "No page in " + link);
        }
        for (int i = 0; i < articles.size(); i++) {
            // The first article whose name matches wins; later articles with the same name are
            // never reached.
            if (articles.get(i).getName().equalsIgnoreCase(uri.getHost())) {
                doArticleAndPageLink(i, page, true);
                return;
            }
        }
        TMLog.w(getClass(), "No article for " + link);
    }

    public void doWeblink(String url) {
        TMLog.ed(getClass(), "doWeblink");
        startActivity(new Intent(this, TMWebBrowserActivity.class).putExtra("url", url));
    }

    public boolean connectionNeededUrl(String url) {
        // Only http and https addresses count; null and any other scheme give false.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public void showNoConnectionDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.no_connection).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The download progress of a linked PDF, from DownloadPdfTask's background thread.
     */
    public void setBarDialogProgress(final int percent) {
        // Progress comes from a background thread, so the dialog is created and updated on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created and shown once, on the first report; later reports only move the bar
                // through 0..100.
                if (barDialog == null) {
                    barDialog = new ProgressDialog(TwixlReaderAndroidActivity.this);
                    barDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    barDialog.setMessage(getString(R.string.downloading));
                    barDialog.setMax(100);
                    barDialog.show();
                }
                barDialog.setProgress(percent);
            }
        });
    }

    public void hideBarDialog() {
        if (barDialog != null) {
            barDialog.dismiss();
            barDialog = null;
        }
    }

    public void revalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Reports an asset shown on a page; no host listens here, so it is logged.
     */
    public void sendMessageBack(String event, String value) {
        TMLog.d(getClass(), event + ": " + value);
    }

    public int getTotalItems() {
        return articles.size();
    }

    /**
     * The scroll view of the article, when its fragment is alive.
     */
    public ScrollView getItemAt(int articleIdx) {
        // Null before renderXML has made the adapter, and for any article that has no registered
        // fragment.
        Fragment fragment = pagerAdapter == null ? null : pagerAdapter.getRegisteredFragment(articleIdx);
        if (fragment instanceof ArticleFragment) {
            return ((ArticleFragment) fragment).articleScrollview;
        }
        if (fragment instanceof LongpageFragment) {
            return ((LongpageFragment) fragment).longpageScrollview;
        }
        return null;
    }

    public ScrollView getScrollView(int articleIdx) {
        return getItemAt(articleIdx);
    }

    public Article getCurrentArticle() {
        return articles.get(ReaderApplication.currentArticle);
    }

    public Page getCurrentPageObject() {
        // Reads the stored page index of the current article; goToArticleAndPage keeps that index
        // within the article's pages.
        return Util.getCorrectPages(getCurrentArticle()).get(ReaderApplication.articlemap.get(ReaderApplication.currentArticle));
    }

    public void topbarToggle() {
        topbar.toggle();
    }

    public void topbarShow() {
        topbar.show();
    }

    public void topbarHideEverything() {
        topbar.hideEverything();
    }

    public void topbarShowTOC() {
        topbar.showTOC();
    }

    public void topbarShowBookmarks() {
        topbar.showBookmarks();
    }

    public void topbarShowSearch(String query) {
        topbar.showSearch(query);
    }

    public void topbarAddBookmark() {
        topbar.addBookmark();
    }

    public void topbarRemoveBookmark() {
        topbar.removeBookmark();
    }

    public void topbarSetBackgroundMediaButton(String drawableName) {
        topbar.setBackgroundMediaButton(drawableName);
    }

    /**
     * Runs the button's actions; source is the page, state or scrollable it sits on, id the
     * multistate's (0 on a page).
     */
    public void doActions(TMButton button, Object source, int id) {
        TMLog.ed(getClass(), "doActions");
        // One UIAction per action, in the button's order; the objects are not kept here.
        for (Action action : button.getActions()) {
            new UIAction(this, action, source, id);
        }
    }

    /**
     * The interactive layer of the page on screen: a PageInteractiveContent, or the long page's
     * LongpageInteractiveContainer; null before the pager has made it.
     */
    public RelativeLayout getInteractiveContainer() {
        ScrollView view = getItemAt(ReaderApplication.currentArticle);
        if (view instanceof ArticleScrollview) {
            return ((ArticleScrollview) view).getCurrentContent();
        }
        if (view instanceof LongpageScrollview) {
            return ((LongpageScrollview) view).interactiveContainer;
        }
        return null;
    }

    /**
     * Layout params that place an element at x, y (scaled, in its container). Where it may go
     * full screen changes nothing here.
     */
    public RelativeLayout.LayoutParams getRelativeParam(int x, int y, int w, int h, boolean setFullscreen) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);
        return params;
    }

    /**
     * A tap on the page on screen, with the page's origin at ReaderApplication.offsetX/Y. Buttons
     * take their own clicks; this finds a multistate (which hit-tests its slide itself), a button,
     * which shows its other image, a movie, which starts, or a sound, which plays or pauses. A tap
     * that meets none of them shows or hides the top bar.
     */
    public void tapCheck(double x, double y) {
        TMLog.ed(getClass(), "tapCheck");
        // There is nothing to test before the pager has made the page on screen.
        RelativeLayout container = getInteractiveContainer();
        if (container == null) {
            return;
        }
        Page page = getCurrentPageObject();
        // Converts screen to page coordinates: with offsetY 256, a tap at y 400 is page y 144.
        int pageX = (int) (x - ReaderApplication.offsetX);
        int pageY = (int) (y - ReaderApplication.offsetY);
        // Multistates are tested first. A tap inside one that its flipper does not take goes on to
        // the buttons and media below.
        for (Multistate multistate : page.getMultistates()) {
            View flipper = container.findViewById(multistate.getId());
            if (hit(pageX, pageY, multistate.getX(), multistate.getY(), multistate.getW(), multistate.getH()) && flipper instanceof MultistateViewFlipper
                    && ((MultistateViewFlipper) flipper).tapCheck(pageX - multistate.getScaledX(), pageY - multistate.getScaledY())) {
                return;
            }
        }
        for (TMButton button : page.getButtons()) {
            if (hit(pageX, pageY, button.getX(), button.getY(), button.getW(), button.getH())) {
                // The button's view is tagged with its normal image name; when it is found, it
                // switches image before the actions run.
                View view = container.findViewWithTag(button.getNormal());
                if (view instanceof UIButton) {
                    ((UIButton) view).toggle();
                }
                doActions(button, page, 0);
                return;
            }
        }
        // Only a tap that met no element toggles the top bar.
        if (!tapCheckElements(page.getMovies(), page.getSounds(), container, pageX, pageY)) {
            topbarToggle();
        }
    }

    /**
     * A tap inside a scrollable, in its scaled content's coordinates: true when it met one of the
     * scrollable's movies or sounds.
     */
    public boolean tapCheckScrollable(Scrollable scrollable, RelativeLayout container, int x, int y) {
        // Movie areas are looked up in the container's parent, while x and y are compared with the
        // scrollable's elements in content coordinates.
        return tapCheckElements(scrollable.getMovies(), scrollable.getSounds(), (ViewGroup) container.getParent(), x, y);
    }

    private boolean tapCheckElements(ArrayList<Movie> movies, ArrayList<Sound> sounds, ViewGroup container, int x, int y) {
        for (Movie movie : movies) {
            // Movie areas carry the tag "movie" plus the movie id. A hit on a movie that has no
            // area falls through to the next movie and then the sounds.
            View area = container.findViewWithTag("movie" + movie.getId());
            if (hit(x, y, movie.getX(), movie.getY(), movie.getW(), movie.getH()) && area instanceof MovieArea) {
                ((MovieArea) area).startMovie(false);
                return true;
            }
        }
        for (Sound sound : sounds) {
            if (hit(x, y, sound.getX(), sound.getY(), sound.getW(), sound.getH())) {
                UISound.createAudio(this, sound, 0);
                return true;
            }
        }
        return false;
    }

    private static boolean hit(int x, int y, double ex, double ey, double ew, double eh) {
        double scale = ReaderApplication.scale;
        // Scales the element's model rectangle to screen size for the test; x and y are already
        // page pixels. Example: with scale 2, a button at model x 100 and width 50 covers page x
        // 200 to 300.
        return Util.tapAreaCheck(x, y, ex * scale, ey * scale, eh * scale, ew * scale);
    }

    public void stopCurrentAudio() {
        UISound.stopSound();
    }

    /**
     * Stops every movie of the page on screen but movieId's (0: all of them).
     */
    public void stopMovieBecauseSoundStarted(int movieId) {
        RelativeLayout container = getInteractiveContainer();
        // Only these two container kinds can stop movies; any other result, null included, does
        // nothing.
        if (container instanceof PageInteractiveContent) {
            ((PageInteractiveContent) container).stopMovieBecauseSoundStarted(movieId);
        } else if (container instanceof LongpageInteractiveContainer) {
            ((LongpageInteractiveContainer) container).stopMovieBecauseSoundStarted(movieId);
        }
    }

    /**
     * Stops the movies, slideshows and sequences of the page on screen.
     */
    public void stopAutoPlay() {
        RelativeLayout container = getInteractiveContainer();
        if (container instanceof PageInteractiveContent) {
            ((PageInteractiveContent) container).stopAutoPlay();
        } else if (container instanceof LongpageInteractiveContainer) {
            ((LongpageInteractiveContainer) container).stopAutoPlay();
        }
    }

    /**
     * The close button of a web overlay: the overlay goes and the screen may turn again.
     */
    @Override
    public void onClick(View v) {
        TMLog.ed(getClass(), "onClick");
        // Only the overlay's close button acts here; other views using this listener fall through.
        if ("closeview".equals(v.getTag()) && v.getParent() instanceof UIWeboverlay) {
            UIWeboverlay overlay = (UIWeboverlay) v.getParent();
            overlay.cleanup();
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            // Cleared after removal so the activity no longer refers to the closed overlay.
            mWeboverlay = null;
            Util.resetSensorToOrientation(this);
        }
    }
}
