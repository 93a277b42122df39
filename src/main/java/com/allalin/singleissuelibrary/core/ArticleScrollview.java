/*
 * Scrolls one article's pages and keeps its current page in step with the activity. next,
 * previous, first, last and the snap after a drag all go through goToPage, and a drag in scrolling
 * mode reaches pageChanged through onScrollChanged. pageChanged stops the old page's autoplay,
 * renders the new window of pages, starts autoplay and tells the activity. movetoPage instead
 * jumps without any of that, and also stores the page in ReaderApplication.articlemap under
 * articleId. scrollTarget keeps a smooth scroll from reporting the pages it passes.
 */
package com.allalin.singleissuelibrary.core;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Page;

import java.util.ArrayList;

/**
 * One article's pages stacked vertically, each a screen high: a PageImageView with a
 * PageInteractiveContent (tagged "default") over it, in one RelativeLayout. Only the current page
 * and its neighbours keep their image and interactive content; pages further away are cleaned.
 * Without scrolling enabled the view stops on whole pages.
 */
public class ArticleScrollview extends ScrollView {

    private TwixlReaderAndroidActivity activity;
    private int articleId;
    /**
     * Truncated to whole pixels; every page offset is a multiple of it.
     */
    private int pageHeight;
    private boolean scrollEnabled;
    private ArrayList<PageImageView> images = new ArrayList<PageImageView>();
    private ArrayList<PageInteractiveContent> contents = new ArrayList<PageInteractiveContent>();
    private int currentPage;
    // The page a scroll started by this view is heading for, -1 when none; the pages it passes on
    // the way are not reported.
    private int scrollTarget = -1;
    /**
     * The page at the start of the current touch, from which a drag without scrolling is measured.
     */
    private int touchPage;

    public ArticleScrollview(TwixlReaderAndroidActivity activity, int articleId, ArrayList<Page> pages, double pageHeight, boolean scrollEnabled) {
        super(activity);
        this.activity = activity;
        this.articleId = articleId;
        this.pageHeight = (int) pageHeight;
        this.scrollEnabled = scrollEnabled;
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(Util.getColorFromStringWithOpacity(activity.properties.getScrollerBackground(), 1.0));

        RelativeLayout parentLayout = new RelativeLayout(activity);
        for (int i = 0; i < pages.size(); i++) {
            PageImageView image = new PageImageView(activity, pages.get(i));
            PageInteractiveContent content = new PageInteractiveContent(activity, pages.get(i), (int) ReaderApplication.width, this.pageHeight);
            content.setTag("default");
            parentLayout.addView(image, pageParams(i));
            // The elements are placed from the page's corner, which the image centres on screen
            RelativeLayout.LayoutParams contentParams = pageParams(i);
            contentParams.leftMargin = (int) ReaderApplication.offsetX;
            contentParams.topMargin += (int) ReaderApplication.offsetY;
            parentLayout.addView(content, contentParams);
            images.add(image);
            contents.add(content);
        }
        addView(parentLayout, new LayoutParams((int) ReaderApplication.width, this.pageHeight * pages.size()));

        // A tap goes to the activity's hit test in the coordinates of the page it falls on.
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The activity gets y relative to the current page: with pageHeight 1000,
                // currentPage 2 and scrollY 2000, a tap at y 300 is passed on as 300.
                ArticleScrollview.this.activity.tapCheck(e.getX(), e.getY() + getScrollY() - currentPage * ArticleScrollview.this.pageHeight);
                return true;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private RelativeLayout.LayoutParams pageParams(int page) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ReaderApplication.width, pageHeight);
        params.topMargin = page * pageHeight;
        return params;
    }

    /**
     * Renders the page and its neighbours and cleans every other page.
     */
    public void renderPage(int page, PageImageView.ArticleLoadingListener listener) {
        TMLog.ed(getClass(), "renderPage");
        for (int i = 0; i < images.size(); i++) {
            if (Math.abs(i - page) <= 1) {
                // Only the requested page gets the loading listener. With page 5 the window is
                // pages 4 to 6.
                images.get(i).render(i == page ? listener : null);
                contents.get(i).render(this);
            } else {
                // Only loaded pages are reset or cleaned, so pages never rendered are left alone.
                if (images.get(i).isImageLoaded()) {
                    images.get(i).reset();
                }
                if (contents.get(i).contentLoaded) {
                    contents.get(i).cleanUp();
                }
            }
        }
    }

    public void movetoPage(int page) {
        TMLog.ed(getClass(), "movetoPage");
        // Unlike goToPage, this renders nothing, starts no autoplay and does not call the
        // activity; the caller handles those.
        currentPage = page;
        ReaderApplication.articlemap.put(articleId, page);
        scrollTo(0, page * pageHeight);
    }

    /**
     * The interactive content of the page on screen.
     */
    public PageInteractiveContent getCurrentContent() {
        // With no pages this throws IndexOutOfBoundsException.
        return contents.get(currentPage);
    }

    public void runAutoPlay(boolean delay) {
        if (currentPage < contents.size()) {
            contents.get(currentPage).runAutoPlay(delay);
        }
    }

    /**
     * On the last page the next article follows.
     */
    public void next(boolean animated) {
        if (currentPage < images.size() - 1) {
            goToPage(currentPage + 1, animated);
        } else {
            activity.myPager.next();
        }
    }

    /**
     * On the first page the previous article follows.
     */
    public void previous(boolean animated) {
        if (currentPage > 0) {
            goToPage(currentPage - 1, animated);
        } else {
            activity.myPager.previous();
        }
    }

    public void first() {
        goToPage(0, false);
    }

    public void last() {
        goToPage(images.size() - 1, false);
    }

    private void goToPage(int page, boolean animated) {
        pageChanged(page);
        // pageChanged runs before the scroll, so the new page is rendered and reported at once.
        // scrollTarget is set only when a smooth scroll will actually move, since otherwise no
        // onScrollChanged would arrive to clear it.
        if (animated && getScrollY() != page * pageHeight) {
            scrollTarget = page;
            smoothScrollTo(0, page * pageHeight);
        } else {
            scrollTo(0, page * pageHeight);
        }
    }

    private void pageChanged(int page) {
        // Repeated calls for the page already shown, as from each scroll step within one page, do
        // nothing.
        if (page == currentPage) {
            return;
        }
        contents.get(currentPage).stopAutoPlay();
        currentPage = page;
        renderPage(page, null);
        runAutoPlay(false);
        activity.pageChanged(articleId, page);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A scroll asked for before the first layout was cut to 0.
        if (changed) {
            // Restores the position after every layout change, which also covers a change of size.
            scrollTo(0, currentPage * pageHeight);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollTarget >= 0) {
            // Reaching the target page's offset clears the marker; until then every scroll step is
            // ignored.
            if (t == scrollTarget * pageHeight) {
                scrollTarget = -1;
            }
            return;
        }
        if (pageHeight > 0 && images.size() > 0) {
            // Rounds to the nearest page: with pageHeight 1000, t 1499 gives page 1 and t 1500
            // gives page 2. The clamp keeps overscroll past the last page in range.
            pageChanged(Math.min(Math.round((float) t / pageHeight), images.size() - 1));
        }
    }

    @Override
    public void fling(int velocityY) {
        // Without scrolling enabled a fling is dropped, so the snap in dispatchTouchEvent decides
        // where the view stops.
        if (scrollEnabled) {
            super.fling(velocityY);
        }
    }

    /**
     * A touch ends any scroll this view started. Without scrolling enabled a drag ends on a whole
     * page: a fifth of a page from where it began is enough to move one page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch during a smooth scroll clears the marker, so pages passed while the user
            // drags are reported again.
            scrollTarget = -1;
            touchPage = currentPage;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (!scrollEnabled && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
            // With pageHeight 1000 the threshold is 200 (integer division). From touchPage 2, a
            // release at scrollY 2250 moves to page 3, while one at 2150 goes back to page 2. The
            // result is kept between the first and last page.
            int offset = getScrollY() - touchPage * pageHeight;
            int page = touchPage;
            if (offset > pageHeight / 5) {
                page = Math.min(touchPage + 1, images.size() - 1);
            } else if (offset < -pageHeight / 5) {
                page = Math.max(touchPage - 1, 0);
            }
            goToPage(page, true);
        }
        return handled;
    }
}
