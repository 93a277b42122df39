/*
 * Wires the reader's bars and table-of-contents panel to the activity. The constructor finds the
 * views, colors them from the plist settings, attaches click handlers and the search listener, and
 * hides the bars. Clicks go through onClick to sharing, the TOC toggle, the two tabs and the
 * bookmark toggle. Every time the panel opens, a fresh TOCAdapter is built from the activity's
 * static json_articles. Bookmark state comes from ReaderApplication.currentArticle and articlemap,
 * and it is stored through BookmarkHandler. closeActionbar on the activity is false while the
 * panel is open and true once it is closed.
 */
package com.allalin.singleissuelibrary.topbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.allalin.singleissuelibrary.Analytics;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.UIBackgroundMusic;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.JsonArticle;
import com.allalin.singleissuelibrary.model.TocElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Deprecated controller for the reader's top and bottom bars, the table-of-contents panel with its
 * search field and favorites tab, and the bookmark toggle for the current page. It handles clicks
 * on its own buttons and receives TOC selections from TOCAdapter.
 */
@Deprecated
public class UITopbar implements View.OnClickListener, TOCAdapter.TocListener {

    public static boolean jsonFound = false;
    private TwixlReaderAndroidActivity mActivity;
    private RelativeLayout mRoot;
    /**
     * bottombar may be absent from the layout, and every use of it checks for null.
     */
    private RelativeLayout topbar, bottombar;
    private TextView topbarApplicationName;
    private ImageButton ivBookmark;
    private ImageButton bToc;
    private ImageButton bBackgroundMusicIndicator;
    private Button bTocTab;
    private Button bFavoritesTab;
    private LinearLayout rlToc;
    private ListView lvToc;
    private SearchView searchView;
    /**
     * tocadapter is replaced on every initTOCAdapter call and stays null until the panel first
     * opens, which is why search and bookmark refreshes check it.
     */
    private TOCAdapter tocadapter;
    /**
     * One handler serves this bar for its whole life, keyed to the publication that was open when
     * the bar was constructed.
     */
    private BookmarkHandler bookmarkhandler;

    /**
     * Order matters: initGui must run before showIsBookmarked, and bookmarkhandler must exist
     * before it too. searchView is only assigned in setQueryListenersToSearchview, so the
     * showTOC/showBookmarks/showSearch/handleTOC paths need the constructor to have finished.
     */
    public UITopbar(TwixlReaderAndroidActivity parent, RelativeLayout root) {
        mActivity = parent;
        mRoot = root;
        initGui();
        bookmarkhandler = new BookmarkHandler(mActivity);
        showIsBookmarked();
        // Bars start hidden, so isVisible is false and the first toggle calls show.
        setBarVisibility(View.INVISIBLE);
        setQueryListenersToSearchview();
    }

    public static int getHeight(Context c) {
        // Returns the toolbar_height dimension in pixels and needs no UITopbar instance.
        return c.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }

    private void initGui() {
        TMLog.ed(getClass(), "initGui");
        topbar = mRoot.findViewById(R.id.rlTopbar);
        bottombar = mRoot.findViewById(R.id.bottom_bar);
        rlToc = mRoot.findViewById(R.id.rlTOC);
        topbarApplicationName = mRoot.findViewById(R.id.topbarApplicationName);
        bToc = mRoot.findViewById(R.id.bTOC);
        ImageButton shareButton = mRoot.findViewById(R.id.bShare);
        ivBookmark = mRoot.findViewById(R.id.ivBookmark);
        bBackgroundMusicIndicator = mRoot.findViewById(R.id.bBackgroundMusicIndicator);
        View toolbar = mRoot.findViewById(R.id.rlButtonBar);
        String navigationBgColor = PlistProperties.getNavigationBarBackgroundColor();
        String navigationTextColor = PlistProperties.getNavigationBarForegroundColor();
        // Both plist colors are parsed at full opacity. The text color tints the TOC, bookmark and
        // share icons and the title, and the background color fills the button bar and the bottom
        // bar.
        int backgroundColor = Util.getColorFromStringWithOpacity(navigationBgColor, 1.0);
        int textColor = Util.getColorFromStringWithOpacity(navigationTextColor, 1.0);
        bToc.setColorFilter(textColor);
        ivBookmark.setColorFilter(textColor);
        shareButton.setColorFilter(textColor);
        toolbar.setBackgroundColor(backgroundColor);
        if (bottombar != null) {
            bottombar.setBackgroundColor(backgroundColor);
            boolean isTablet = mActivity.getResources().getBoolean(R.bool.isTablet);
            // On tablets the bottom bar is set to GONE, and on phones it is VISIBLE.
            // setBarVisibility, called later by the constructor and by show, also sets this view's
            // visibility.
            bottombar.setVisibility(isTablet ? View.GONE : View.VISIBLE);
        }
        // Sharing needs both the publication's allow-sharing flag and a non-empty share text for
        // the current store. With no publication settings it counts as off.
        boolean allowSharing =
                (TwixlReaderAndroidActivity.publicationsettings != null ? TwixlReaderAndroidActivity.publicationsettings.isAllowSharing() : false);
        if (allowSharing && isShareEnabledByProperties()) {
            shareButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE, so the hidden share button keeps its space in the
            // layout.
            shareButton.setVisibility(View.INVISIBLE);
        }
        lvToc = mRoot.findViewById(R.id.lvTOC);
        bTocTab = mRoot.findViewById(R.id.bTocTab);
        // Both tab buttons go through onClick to initTOCAdapter, with or without favorites mode.
        bTocTab.setOnClickListener(this);
        bFavoritesTab = mRoot.findViewById(R.id.bFavoritesTab);
        bFavoritesTab.setOnClickListener(this);

        if(bBackgroundMusicIndicator != null){

            // The music indicator handles its own click here and does not go through onClick.
            bBackgroundMusicIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIBackgroundMusic.mediaButtonClicked();
                }
            });

        }

        // Without publication settings, the title starts out empty.
        String applicationName = (TwixlReaderAndroidActivity.publicationsettings != null ? TwixlReaderAndroidActivity.publicationsettings.getName() : "");
        topbarApplicationName.setText(applicationName);
        topbarApplicationName.setTextColor(Util.getColorFromStringWithOpacity(navigationTextColor, 1.0));
        bToc.setOnClickListener(this);

        ivBookmark.setOnClickListener(this);

        //init rtl layout fix
        if(TwixlReaderAndroidActivity.publicationsettings != null && TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("right-to-left")){
            // For right-to-left reading, the bookmark, share and music buttons move to the left
            // edge, and the TOC button and the TOC panel move to the right edge.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBookmark.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // A 0 subject removes the opposite alignment rule, because a RelativeLayout child
            // aligned to both parent edges is stretched between them.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            ivBookmark.setLayoutParams(params);

            if(shareButton != null){
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
                params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                // Margins are raw pixels. They place share 50 px and the music indicator 100 px in
                // from the left, so they sit beside the bookmark button instead of on top of it.
                params2.leftMargin = 50;
                shareButton.setLayoutParams(params2);

                // The TOC panel moves to the right edge in this mode, on the same side as the
                // moved TOC button.
                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) rlToc.getLayoutParams();
                params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlToc.setLayoutParams( params3 );
            }

            if(bBackgroundMusicIndicator != null){
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bBackgroundMusicIndicator.getLayoutParams();
                params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params2.leftMargin = 100;
                bBackgroundMusicIndicator.setLayoutParams(params2);
            }

            if(bToc != null){
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bToc.getLayoutParams();
                params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                bToc.setLayoutParams( params2 );
            }

        }

    }

    public void updateTitle() {
        TMLog.ed(getClass(), "updateTitle");
        // Reads the name again from the publication settings, which must be set by the time this
        // is called.
        String title = TwixlReaderAndroidActivity.publicationsettings.getName();
        topbarApplicationName.setText(title);
    }

    /**
     * Only the TOC button changes, and the panel rlToc keeps its own visibility.
     */
    public void setTocVisibility(int visibility) {
        TMLog.ed(getClass(), "setTocVisibility");
        if (bToc != null) {
            bToc.setVisibility(visibility);
        }
    }

    /**
     * The share text is chosen per store, Amazon on Kindle Fire and Google Play elsewhere. An
     * empty text for the current store disables sharing.
     */
    private boolean isShareEnabledByProperties() {
        if(ReaderApplication.isKindleFire) {
            if (mActivity.properties.getShareTextAmazon().equals("")) {
                return false;
            }
        }else {
            if (mActivity.properties.getShareTextGooglePlay().equals("")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies one visibility to both bars and skips any bar the layout lacks.
     */
    private void setBarVisibility(int visibility) {
        TMLog.ed(getClass(), "setBarVisibility");
        if (topbar != null) {
            topbar.setVisibility(visibility);
        }
        if (bottombar != null) {
            bottombar.setVisibility(visibility);
        }
    }

    public void show() {
        TMLog.ed(getClass(), "show");
        setBarVisibility(View.VISIBLE);
        // The TOC button is only shown when there are JSON articles to list.
        setTocVisibility(TwixlReaderAndroidActivity.json_articles != null && !TwixlReaderAndroidActivity.json_articles.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        // The bookmark icon is read again for the current page each time the bars appear.
        showIsBookmarked();
    }

    public void showTOC() {
        TMLog.ed(getClass(), "showTOC");
        setBarVisibility(View.VISIBLE);
        // closeActionbar stays false while the panel is open. hideTOC, hideEverything and the
        // closing branch of handleTOC set it back to true.
        mActivity.closeActionbar = false;
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the search view's window token, so searchView must
        // already be assigned.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        // With no JSON articles, the bars still appear but the panel stays closed, and
        // closeActionbar is left false.
        if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0) {
            rlToc.setVisibility(View.VISIBLE);
            initTOCAdapter(false);
        }
    }

    public void showBookmarks() {
        TMLog.ed(getClass(), "showBookmarks");
        setBarVisibility(View.VISIBLE);
        mActivity.closeActionbar = false;
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0) {
            rlToc.setVisibility(View.VISIBLE);
            // This is the same as showTOC except for favorites mode, which also hides the search
            // field.
            initTOCAdapter(true);
        }
    }

    public void showSearch(String query) {
        TMLog.ed(getClass(), "showSearch");
        setBarVisibility(View.VISIBLE);
        mActivity.closeActionbar = false;
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0) {
            rlToc.setVisibility(View.VISIBLE);
            initTOCAdapter(false);
            // The query is set after the new adapter is built. The text-change listener filters
            // through tocadapter, so setting it earlier would filter the old adapter or none. true
            // also submits the query.
            searchView.setQuery(query, true);
        }
    }

    public void hideTOC() {
        TMLog.ed(getClass(), "hideTOC");
        mActivity.closeActionbar = true;
        // GONE takes the panel out of the layout, while the bars keep whatever visibility they
        // have.
        rlToc.setVisibility(View.GONE);
        clearSearchView();
    }

    private void clearSearchView() {
        TMLog.ed(getClass(), "clearSearchView");
        if (searchView != null) {
            // false sets the text without submitting it. The text-change listener still fires, so
            // the current adapter is filtered again with an empty query and shows all its rows.
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
    }

    public void hideEverything() {
        TMLog.ed(getClass(), "hideEverything");
        mActivity.closeActionbar = true;
        rlToc.setVisibility(View.GONE);
        // Unlike hideTOC, this also hides both bars, and toggle uses it as its hide path.
        setBarVisibility(View.INVISIBLE);
        clearSearchView();
    }

    public void setBackgroundColor(int color) {
        if (mRoot != null) {
            // Colors the whole root layout, not only the bars.
            mRoot.setBackgroundColor(color);
        }
    }

    private void setQueryListenersToSearchview() {
        TMLog.ed(getClass(), "setQueryListenersToSearchview");
        // The search view id is looked up by name at runtime. If no view has that id, the
        // following lines fail on null.
        int resource = mActivity.getApplicationContext().getResources().getIdentifier("rlTopbarSearch", "id", mActivity.getApplicationContext().getPackageName());
        searchView = mRoot.findViewById(resource);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView's default action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change to the text filters the current adapter's list in place.
                filterSearchList(newText);
                return false;
            }
        });
    }

    private void filterSearchList(String query) {
        TMLog.ed(getClass(), "filterSearchList");
        // Before the panel has ever opened there is no adapter, and typed text is ignored.
        if ( tocadapter != null){
            tocadapter.filter(query);
        }
    }

    /**
     * Decoding the icon and writing the file run on a background thread via AsyncTask.execute. The
     * share sheet is then launched back on the UI thread. If the share type is neither "App Icon"
     * nor "Issue Cover", or the cover file is missing, the share goes out with no attachment (the Uri
     * stays null).
     */
    private void sharePage() {
        Runnable runnable = new Runnable() {
            public void run() {
                TMLog.ed(UITopbar.this.getClass(), "sharePage");
                // The allow-sharing flag is checked again when the task runs, not only when the
                // button was wired.
                if (!TwixlReaderAndroidActivity.publicationsettings.isAllowSharing()) return;
                if (mActivity == null) return;
                final String shareTitle = mActivity.getResources().getString(R.string.share);
                Uri attachment = null;
                //if app icon option is selected for share
                if(mActivity.properties.getShareType().equalsIgnoreCase("App Icon")) {
                    //load app icon
                    int id = (ActivityLauncher.BIG_IMAGE_ICON == null ? mActivity.getApplicationInfo().icon : ActivityLauncher.BIG_IMAGE_ICON.intValue());
                    // BIG_IMAGE_ICON overrides the application icon when it is set.
                    Bitmap icon = BitmapFactory.decodeResource(mActivity.getResources(), id);

                    //write to temp dir
                    String destinationFile = "";
                    FileOutputStream out = null;
                    try {
                        File dir = new File(FileLocator.getRootPathForSaving(mActivity));
                        // A fixed name, so each icon share overwrites the previous app_icon.png.
                        String fileName = "app_icon.png";
                        // destinationFile is set before the stream opens, so the Uri built below
                        // names app_icon.png even when writing throws and the error is only
                        // logged.
                        destinationFile = fileName;
                        fileName = new File(dir, fileName).toString();
                        out = new FileOutputStream(fileName);
                        // For PNG the quality value 100 has no effect, because PNG is lossless.
                        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        TMLog.e(UITopbar.this.getClass(), e);
                    }

                    //set attachment
                    attachment = Uri.parse("file://" + FileLocator.getRootPathForSaving(mActivity) + "/" + destinationFile);
                }
                //if cover option is chosen
                if(mActivity.properties.getShareType().equalsIgnoreCase("Issue Cover")) {
                    //create file from cover image
                    File imgFile = TwixlReaderAndroidActivity.publicationsettings.getCoverFile();
                    // When the cover file is missing, attachment keeps its earlier value, which is
                    // null because the app-icon branch cannot also have matched.
                    if (imgFile != null && imgFile.exists()) {
                        //set attchment
                        attachment = Uri.parse("file://" + imgFile.getAbsolutePath());
                    }
                }
                // attachment is reassigned above, so the lambda captures a final copy.
                final Uri finalAttachment = attachment;
                // The store text is chosen the same way as in isShareEnabledByProperties, and its
                // placeholders are filled on this background thread.
                String shareText = replaceSharePlaceholderText(ReaderApplication.isKindleFire ? mActivity.properties.getShareTextAmazon() : mActivity.properties.getShareTextGooglePlay());

                mActivity.runOnUiThread(() ->{
                    ActivityLauncher.launchShare(mActivity, shareTitle, finalAttachment, shareText);
                });
            }
        };
        // AsyncTask.execute runs the Runnable on AsyncTask's shared serial executor, so a share
        // waits behind any other AsyncTask work already queued.
        AsyncTask.execute(runnable);
    }

    /**
     * Replaces every %%appName%%, %%articleTitle%%, %%publicationName%% and %%articleURL%% in the
     * store share text. For example, "Read %%articleTitle%% in %%appName%%" with page title "Cover
     * Story" and app name "Mag" gives "Read Cover Story in Mag". It also logs a "share" page view
     * with the title.
     */
    private String replaceSharePlaceholderText(String text) {
        TMLog.ed(getClass(), "replaceSharePlaceholderText");
        String applicationName = mActivity.getResources().getString(R.string.app_name);
        // currentArticle selects from the activity's article list. The current page position then
        // picks the orientation-specific page, whose title is preferred.
        Article article = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle);
        String pageTitle = article.getOrientationAwarePage(ReaderApplication.getCurrentPagePosition()).getTitle();
        // The current page's title is used if it has one. Otherwise the article title is used.
        if (pageTitle == null || pageTitle.isEmpty()) {
            pageTitle = article.getTitle();
        }
        String publicationName = TwixlReaderAndroidActivity.publicationsettings.getName();
        String pageURL = article.getArticleUrlString();
        // String.replace swaps every literal occurrence, so a placeholder used twice is filled
        // twice, and unknown placeholders stay as written.
        String shareText = text.replace("%%appName%%", applicationName);
        shareText = shareText.replace("%%articleTitle%%", pageTitle);
        shareText = shareText.replace("%%publicationName%%", publicationName);
        shareText = shareText.replace("%%articleURL%%", pageURL);
        // The page view is recorded each time share text is built, before the share sheet opens.
        Analytics.trackPageView( false, new String[]{"share", pageTitle} );
        return shareText;
    }

    /**
     * Toggles the TOC panel. Opening it hides the keyboard and always rebuilds the full list, but
     * it opens only if JSON articles exist.
     */
    private void handleTOC() {
        TMLog.ed(getClass(), "handleTOC");
        if (rlToc.getVisibility() == View.VISIBLE) {
            // Closing here only hides the panel. Unlike hideTOC, it does not clear the search
            // text.
            rlToc.setVisibility(View.GONE);
            mActivity.closeActionbar = true;
        } else {
            mActivity.closeActionbar = false;
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            if (TwixlReaderAndroidActivity.json_articles != null && TwixlReaderAndroidActivity.json_articles.size() > 0) {
                rlToc.setVisibility(View.VISIBLE);
                initTOCAdapter(false);
            }
        }
    }

    /**
     * Rebuilds the list from json_articles on every call. Each article's number is set to its
     * index before the scrubber filter runs, so numbers match bookmark keys even when articles are
     * skipped. In favorites mode each bookmarked detail page becomes its own element. For example,
     * article 2 with pages 0 and 3 bookmarked gives two entries.
     */
    private void initTOCAdapter(boolean onlyBookmarks) {
        TMLog.ed(getClass(), "initTOCAdapter");
        ArrayList<JsonArticle> items = new ArrayList<JsonArticle>();
        ArrayList<TocElement> elements = new ArrayList<TocElement>();

        items.clear();
        for (int i = 0; i < TwixlReaderAndroidActivity.json_articles.size(); i++) {
            JsonArticle jsonarticle = TwixlReaderAndroidActivity.json_articles.get(i);
            jsonarticle.setArticleNumber(i); // set correct number, used as key for the bookmarks
            if (!jsonarticle.isShowInScrubber())
                continue; // skip articles that are not shown in the scrubber

            if (onlyBookmarks) {  // show only favorites
                // j is the position in detailPages, and it is the same 0-based page number that
                // addBookmark stores.
                for (int j = 0; j < jsonarticle.getPages().getDetailPages().size(); j++) {
                    if (bookmarkhandler.isBookmark(i, j)) {
                        elements.add( new TocElement( jsonarticle, j ));
                    }
                }
            } else { // all
                items.add(jsonarticle);
            }
        }
        // The active tab is dark gray and the inactive one black.
        bFavoritesTab.setBackgroundColor(onlyBookmarks ? Color.DKGRAY : Color.BLACK);
        bTocTab.setBackgroundColor(onlyBookmarks ? Color.BLACK : Color.DKGRAY);
        searchView.setVisibility(onlyBookmarks ? View.GONE : View.VISIBLE); // hide the search bar for favorites

        if (onlyBookmarks) {
            // Favorites mode passes the prebuilt elements with pruning on, so removing a bookmark
            // drops its row on the next refresh.
            tocadapter = new TOCAdapter(mActivity, elements, this, bookmarkhandler, true);
        } else {
            // The full list goes through the article constructor, which expands the articles into
            // elements with pruning off.
            tocadapter = new TOCAdapter(mActivity, items, this, bookmarkhandler);
        }

        // Any earlier filter applied only to the old adapter's shown list, so the new list starts
        // unfiltered.
        lvToc.setAdapter(tocadapter);
    }

    @Override
    public void onJsonArticleSelected(TocElement element) {
        TMLog.ed(getClass(), "onJsonArticleSelected");
        // The panel is closed and the search cleared before navigating.
        hideTOC();
        // The link uses getHumanPageNumber, while bookmarks are keyed by the 0-based page from
        // getPageNumber.
        mActivity.doArticleAndPageLink(element.getArticleNumber(), element.getHumanPageNumber(), true);
    }

    /**
     * Toggles the bookmark for the current article and the page stored for it in articlemap.
     */
    public void onArticleFavorited() {
        TMLog.ed(getClass(), "onArticleFavorited");
        int currentArticle = (ReaderApplication.currentArticle);
        // articlemap gives the page the current article is on, and that page is used as the
        // bookmark's page.
        int currentPage = ReaderApplication.articlemap.get(ReaderApplication.currentArticle);

        // The stored state decides the direction, so two taps in a row add and then remove the
        // same bookmark.
        if (bookmarkhandler.isBookmark(currentArticle, currentPage)) {
            removeBookmark();
        } else {
            addBookmark();
        }
    }

    /**
     * Adding is skipped if the page is already bookmarked. The icon and any open list are
     * refreshed either way.
     */
    public void addBookmark() {
        int currentArticle = (ReaderApplication.currentArticle);
        int currentPage = ReaderApplication.articlemap.get(ReaderApplication.currentArticle);
        if (!bookmarkhandler.isBookmark(currentArticle, currentPage)) {
            bookmarkhandler.addBookmark(currentArticle, currentPage);
        }
        showIsBookmarked();

        // Refreshes the open list so a favorites view reflects the change.
        if ( tocadapter != null )
            tocadapter.notifyDataSetChanged();
    }

    public void removeBookmark() {
        int currentArticle = (ReaderApplication.currentArticle);
        // The page is read again here rather than passed in, so it always matches what
        // showIsBookmarked reads next.
        int currentPage = ReaderApplication.articlemap.get(ReaderApplication.currentArticle);
        if (bookmarkhandler.isBookmark(currentArticle, currentPage)) {
            bookmarkhandler.removeBookmark(currentArticle, currentPage);
        }
        showIsBookmarked();

        // In a favorites list, this refresh drops the row of the page whose bookmark was just
        // removed.
        if ( tocadapter != null )
            tocadapter.notifyDataSetChanged();
    }

    public void showIsBookmarked() {
        TMLog.ed(getClass(), "showIsBookmarked");
        if (ivBookmark != null) {
            int currentArticle = (ReaderApplication.currentArticle);
            // The same article and page lookup as in addBookmark, so the icon reflects exactly the
            // key that the toggles change.
            int currentPage = ReaderApplication.articlemap.get(ReaderApplication.currentArticle);
            if (bookmarkhandler.isBookmark(currentArticle,currentPage) ) {
                ivBookmark.setImageDrawable(mActivity.getResources().getDrawable( R.drawable.ic_bookmark_full ));
            } else {
                ivBookmark.setImageDrawable(mActivity.getResources().getDrawable( R.drawable.ic_bookmark_empty ));
            }
        }
    }

    /**
     * True only when both bars are visible. In a layout with no bottom bar this never returns
     * true, so toggle always calls show.
     */
    public boolean isVisible() {
        TMLog.ed(getClass(), "isVisible");
        boolean topVisible = false, bottomVisible = false;
        if (topbar != null && topbar.getVisibility() == View.VISIBLE) {
            topVisible = true;
        }
        if (bottombar != null && bottombar.getVisibility() == View.VISIBLE) {
            bottomVisible = true;
        }
        return topVisible && bottomVisible;
    }

    @Override
    public void onClick(View v) {
        TMLog.ed(getClass(), "onClick");
        int id = v.getId();
        // Separate ifs rather than else-if, but the view ids differ, so at most one branch runs
        // per click.
        if (id == R.id.bShare) {
            sharePage();
        }
        if (id == R.id.bTOC) {
            handleTOC();
        }
        if (id == R.id.bTocTab) {
            // The full tab rebuilds the list and shows the search field again.
            initTOCAdapter(false);
        }
        if (id == R.id.bFavoritesTab) {
            // The search is cleared before switching to favorites, where the search field is
            // hidden.
            clearSearchView();
            initTOCAdapter(true);
        }
        if (id == R.id.ivBookmark) {
            onArticleFavorited();
        }
    }

    public void toggle() {
        TMLog.ed(getClass(), "toggle");
        if (isVisible()) {
            // hideEverything also closes the panel and clears the search, so hiding the bars never
            // leaves the panel open.
            hideEverything();
        } else {
            show();
        }
    }

    /**
     * The drawable is looked up by name in this package. The indicator is shown only while
     * background music exists.
     */
    public void setBackgroundMediaButton(String buttonname){
        TMLog.ed(getClass(), "setBackgroundMediaButton");
        if(bBackgroundMusicIndicator != null){
            bBackgroundMusicIndicator.setVisibility(UIBackgroundMusic.hasBackgroundMusic ? View.VISIBLE : View.GONE);
            // getIdentifier returns 0 when no drawable has that name, and setImageResource with 0
            // leaves the indicator without an image.
            int id = mActivity.getResources().getIdentifier(buttonname, "drawable", mActivity.getPackageName());
            bBackgroundMusicIndicator.setImageResource(id);

        }
    }
}
