package com.allalin.singleissuelibrary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.allalin.singleissuelibrary.UIBase.longpage.LongpageFragment;
import com.allalin.singleissuelibrary.core.ArticleFragment;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.JsonArticle;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.model.Properties;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.tasks.PublicationParsingTask;
import com.allalin.singleissuelibrary.topbar.UITopbar_;
import com.allalin.singleissuelibrary.util.VersionUtil;
import com.allalin.singleissuelibrary.viewpager.MyPagerAdapter;
import com.allalin.singleissuelibrary.viewpager.TMViewPager;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The reader. It opens the publication the launching extras name ("appType", and "appPath", the
 * issue folder under the kiosk root), parses its descriptor with PublicationParsingTask and then,
 * in renderXML, shows the articles side by side in a TMViewPager, each article's pages stacked in
 * an ArticleScrollview, with UITopbar_ over them. ReaderApplication.currentArticle and articlemap
 * follow the article and page on screen.
 */
public class TwixlReaderAndroidActivity extends AppCompatActivity {

    public static ArrayList<Article> articles = new ArrayList<Article>();
    public static Publication publicationsettings = new Publication();
    public static boolean isPortrait = true;
    public static ArrayList<JsonArticle> json_articles;
    public static RelativeLayout root;

    public Properties properties = new Properties();
    public boolean closeActionbar = true;
    public boolean fromFullScreen;
    public FrameLayout mCustomViewContainer;
    public TMViewPager myPager;
    private MyPagerAdapter pagerAdapter;
    private UITopbar_ topbar;
    private ProgressDialog barDialog;
    // Article and page index left by each link, for tp-history://back.
    private ArrayDeque<int[]> history = new ArrayDeque<int[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(getClass(), "onCreate");
        ReaderApplication.readeractivity = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("appType") != null) {
                ReaderApplication.appType = Publication.Type.valueOf(extras.getString("appType"));
            }
            if (extras.getString("appPath") != null) {
                ReaderApplication.subPath = extras.getString("appPath") + "/publication/";
            }
            if (extras.getString("productTitle") != null) {
                setTitle(extras.getString("productTitle"));
            }
        }
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        setContentView(R.layout.reader);
        root = (RelativeLayout) findViewById(R.id.rlRoot);
        mCustomViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
        myPager = (TMViewPager) findViewById(R.id.viewpager);
        Analytics.initAnalytics(this);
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

    /**
     * Runs once parsing succeeded: fits the first page to the screen (scale and the margins
     * around it), builds the top bar and the pager, and opens the current article.
     */
    public void renderXML() {
        TMLog.ed(getClass(), "renderXML");
        ArrayList<Page> pages = Util.getCorrectPages(articles.get(0));
        if (!pages.isEmpty()) {
            Page page = pages.get(0);
            ReaderApplication.scale = Math.min(ReaderApplication.width / page.getWidth(), ReaderApplication.height / page.getHeight());
            ReaderApplication.offsetX = (ReaderApplication.width - page.getWidth() * ReaderApplication.scale) / 2;
            ReaderApplication.offsetY = (ReaderApplication.height - page.getHeight() * ReaderApplication.scale) / 2;
        }
        topbar = new UITopbar_(this, root);
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), articles);
        pagerAdapter.initialArticleName = getCurrentArticle().getName();
        pagerAdapter.initialPageIdx = ReaderApplication.articlemap.get(ReaderApplication.currentArticle);
        myPager.linkActivity(this);
        myPager.setPagingEnabled(true);
        myPager.setAdapter(pagerAdapter);
        myPager.setCurrentItem(ReaderApplication.currentArticle, false);
        myPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                articleChanged(position);
            }
        });
        articleChanged(ReaderApplication.currentArticle);
        VersionUtil.showVersionWarningIfNeeded();
    }

    /**
     * The article at position is on screen: its fragment shows the page articlemap holds for it.
     * A fragment whose view is not made yet does that itself (MyPagerAdapter's initial article).
     */
    private void articleChanged(int position) {
        TMLog.ed(getClass(), "articleChanged");
        ReaderApplication.currentArticle = position;
        Fragment fragment = pagerAdapter.getRegisteredFragment(position);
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
        if (article < 0 || article >= getTotalItems()) {
            return;
        }
        history.push(new int[]{ReaderApplication.currentArticle, ReaderApplication.articlemap.get(ReaderApplication.currentArticle)});
        goToArticleAndPage(article, page - 1, animate);
    }

    private void goToArticleAndPage(int article, int pageIdx, boolean animate) {
        int last = Util.getCorrectPages(articles.get(article)).size() - 1;
        ReaderApplication.articlemap.put(article, Math.max(Math.min(pageIdx, last), 0));
        if (article == ReaderApplication.currentArticle) {
            articleChanged(article);
        } else {
            myPager.setCurrentItem(article, animate);
        }
    }

    public void goBack() {
        TMLog.ed(getClass(), "goBack");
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
            if (articles.get(i).getName().equalsIgnoreCase(uri.getHost())) {
                doArticleAndPageLink(i, page, true);
                return;
            }
        }
        TMLog.w(getClass(), "No article for " + link);
    }

    public void doWeblink(String url) {
        TMLog.ed(getClass(), "doWeblink");
        ActivityLauncher.launchBrowser(this, url);
    }

    public boolean connectionNeededUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public void showNoConnectionDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.no_connection).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The download progress of a linked PDF, from DownloadPdfTask's background thread.
     */
    public void setBarDialogProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
}
