/*
 * Routes reader link actions to navigation and UI commands on the reader activity. tpLinkDetect
 * lowercases the action and tries detectSpecificAction first. That method matches whole fixed
 * strings and the tp-appstore-rating scheme. Then detectParameterActions runs, matching by URI
 * scheme and passing the rest of the link on. Page moves read ReaderApplication.currentArticle and
 * choose their behaviour from the type of scroll view held for that article; article moves also
 * follow the publication's reading style. A true result means the action was handled, even when
 * nothing moved because the reader was already at an end.
 */
package com.allalin.singleissuelibrary.util;

import android.net.Uri;
import android.widget.ScrollView;

import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.UIBackgroundMusic;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageScrollview;
import com.allalin.singleissuelibrary.core.ArticleScrollview;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Publication;

import java.util.Locale;

public class TpLinkUtil {

    /**
     * Returns false for a null action, a null activity or an activity whose pager is not set, so a
     * false result also covers a reader that cannot act yet.
     */
    public static boolean tpLinkDetect(TwixlReaderAndroidActivity activity, String action) {
        TMLog.ed(TpLinkUtil.class, "tpLinkDetect");
        if (action != null && activity != null && activity.myPager != null) {
            // Locale.ENGLISH keeps the lowercasing independent of the device language, so the
            // all-lowercase case labels below match however the link was capitalised.
            String loweredAction = action.toLowerCase(Locale.ENGLISH);
            if (detectSpecificAction(activity, loweredAction)) {
                return true;
            }

            return detectParameterActions(activity, loweredAction);
        }

        return false;
    }

    private static boolean detectSpecificAction(TwixlReaderAndroidActivity activity, String action) {
        TMLog.ed(TpLinkUtil.class, "detectSpecificAction");
        // getPage later re-reads the item at the same currentArticle, so the type tested on this
        // view is the type getPage casts to.
        ScrollView view = getScrollView(activity);

        switch (action) {
            case "tp-next-page://show":
            case "goto_next_page":
                // An ArticleScrollview steps pages within the current article; for a
                // LongpageScrollview the same action moves to the neighbouring article instead.
                if (view instanceof ArticleScrollview) {
                    getPage(activity).next(true);
                }

                if (view instanceof LongpageScrollview) {
                    int nextArticle = ReaderApplication.currentArticle + 1;
                    // Bounds check: with 5 articles and currentArticle 4, nextArticle is 5, which
                    // is not below 5, so nothing moves, yet the action still returns true.
                    if (nextArticle < activity.getTotalItems()) {
                        activity.doArticleAndPageLink(nextArticle, 0, true);
                    }
                }
                return true;
            case "tp-previous-page://show":
            case "goto_previous_page":
                if (view instanceof ArticleScrollview) {
                    getPage(activity).previous(true);
                }

                if (view instanceof LongpageScrollview) {
                    int previousArticle = ReaderApplication.currentArticle - 1;
                    // At the first article previousArticle is -1, so no jump is made.
                    if (previousArticle >= 0) {
                        activity.doArticleAndPageLink(previousArticle, 0, true);
                    }
                }
                return true;
            case "tp-first-page://show":
            case "goto_first_page":
                // For a long page, first and last page map to scrolling that page to its top or
                // bottom.
                if (view instanceof ArticleScrollview) {
                    getPage(activity).first();
                }

                if (view instanceof LongpageScrollview) {
                    ((LongpageScrollview) view).scrollToTop();
                }

                return true;
            case "tp-last-page://show":
            case "goto_last_page":
                if (view instanceof ArticleScrollview) {
                    getPage(activity).last();
                }

                if (view instanceof LongpageScrollview) {
                    ((LongpageScrollview) view).scrollToBottom();
                }
                return true;
            // Same handling as first and last page, but without a goto_ alias.
            case "tp-article-top://show":
                if (view instanceof ArticleScrollview) {
                    getPage(activity).first();
                }

                if (view instanceof LongpageScrollview) {
                    ((LongpageScrollview) view).scrollToTop();
                }
                return true;
            case "tp-article-bottom://show":
                if (view instanceof ArticleScrollview) {
                    getPage(activity).last();
                }

                if (view instanceof LongpageScrollview) {
                    ((LongpageScrollview) view).scrollToBottom();
                }
                return true;
            case "tp-next-article://show":
                // In left-to-right reading "next" means index +1. In any other reading style the
                // direction is mirrored, so next goes to index -1; tp-previous-article mirrors
                // this.
                if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")) {
                    int nextArticle = ReaderApplication.currentArticle + 1;
                    if (nextArticle < activity.getTotalItems()) {
                        activity.doArticleAndPageLink(nextArticle, 0, true);
                    }
                } else {
                    int previousArticle = ReaderApplication.currentArticle - 1;
                    if (previousArticle >= 0) {
                        activity.doArticleAndPageLink(previousArticle, 0, true);
                    }
                }
                return true;
            case "tp-previous-article://show":
                if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")) {
                    int previousArticle = ReaderApplication.currentArticle - 1;
                    if (previousArticle >= 0) {
                        activity.doArticleAndPageLink(previousArticle, 0, true);
                    }
                } else {
                    int nextArticle = ReaderApplication.currentArticle + 1;
                    if (nextArticle < activity.getTotalItems()) {
                        activity.doArticleAndPageLink(nextArticle, 0, true);
                    }
                }
                return true;
            case "tp-first-article://show":
                // The first article is index 0 in left-to-right reading and the last index
                // otherwise; tp-last-article swaps the two.
                if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")) {
                    activity.doArticleAndPageLink(0, 0, true);
                } else {
                    activity.doArticleAndPageLink(activity.getTotalItems() - 1, 0, true);
                }
                return true;
            case "tp-last-article://show":
                if (TwixlReaderAndroidActivity.publicationsettings.getReadingStyle().equals("left-to-right")) {
                    activity.doArticleAndPageLink(activity.getTotalItems() - 1, 0, true);
                } else {
                    activity.doArticleAndPageLink(0, 0, true);
                }
                return true;
            case "tp-toolbar://toggle":
                activity.topbarToggle();
                return true;
            case "tp-toolbar://show":
                activity.topbarShow();
                return true;
            case "tp-toolbar://hide":
                activity.topbarHideEverything();
                return true;
            case "tp-toc://show":
                activity.topbarShowTOC();
                return true;
            case "tp-bookmarks://show":
                activity.topbarShowBookmarks();
                return true;
            case "tp-history://back":
                activity.goBack();
                return true;
            case "tp-store://show":
                // Only kiosk, preview and library app types close the reader activity here. Other
                // types return false, and since "tp-store" is not a scheme detectParameterActions
                // handles, tpLinkDetect then returns false as well.
                if (ReaderApplication.appType == Publication.Type.kiosk || ReaderApplication.appType == Publication.Type.preview || ReaderApplication.appType == Publication.Type.library) {
                    if (activity != null) {
                        activity.finish();
                    }
                    return true;
                } else {
                    return false;
                }
            case "tp-bookmark://add":
                activity.topbarAddBookmark();
                return true;
            case "tp-bookmark://remove":
                activity.topbarRemoveBookmark();
                return true;
            case "tp-background-music://pause":
                UIBackgroundMusic.pauseMusic();
                return true;
            case "tp-background-music://resume":
                UIBackgroundMusic.resumeMusic();
                return true;
        }

        try {
            // The rating action is matched by scheme only, so anything after "tp-appstore-rating:"
            // is ignored. A parse failure is logged and the action is reported as not handled.
            Uri actionLink = Uri.parse(action);
            if (actionLink != null && actionLink.getScheme() != null && actionLink.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
                AppRater.showRateDialog(activity, null);
                return true;
            }
        } catch (Exception e) {
            TMLog.e(TpLinkUtil.class, e);
        }

        return false;
    }

    /**
     * Matches by URI scheme rather than by whole string, so these actions can carry a target; it
     * runs only after detectSpecificAction returned false.
     */
    private static boolean detectParameterActions(TwixlReaderAndroidActivity activity, String action) {
        TMLog.ed(TpLinkUtil.class, "detectParameterActions");
        Uri actionLink = Uri.parse(action);
        if (actionLink != null && actionLink.getScheme() != null) {
            switch (actionLink.getScheme()) {
                case "tp-pagelink":
                case "navto":
                    // The full lowercased action is handed on, so the activity parses the link's
                    // target itself.
                    activity.checkForTpPagelink(action);
                    return true;
                case "tp-search":
                    activity.topbarShowSearch(actionLink.getHost());
                    return true;
            }
        }
        return false;
    }

    private static ScrollView getScrollView(TwixlReaderAndroidActivity activity) {
        TMLog.ed(TpLinkUtil.class, "getScrollView");
        // Returns the view held for the current article position; callers test its type before
        // acting on it.
        return activity.getItemAt(ReaderApplication.currentArticle);
    }

    private static ArticleScrollview getPage(TwixlReaderAndroidActivity activity) {
        TMLog.ed(TpLinkUtil.class, "getPage");
        // The cast requires the current item to be an ArticleScrollview; detectSpecificAction
        // calls this only after that instanceof test on the same item.
        return (ArticleScrollview) activity.getItemAt(ReaderApplication.currentArticle);
    }
}
