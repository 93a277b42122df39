/*
 * Shows a vertically scrolling region of a page: a tall background image split into horizontal
 * strips, with movies and web or PDF viewers layered over it. The constructor stacks an
 * interactive container over a background container, adds the overlay views, and starts a task
 * that resolves the image URL and then creates one placeholder per strip. While scrolling,
 * onScrollChanged keeps a window of up to three strips loaded through Picasso and clears the
 * strips beside it. A touch listener and gesture detector decide when an outer view may take the
 * gesture, snap to whole frames when paging is on, and route taps.
 */
package com.allalin.singleissuelibrary.UIBase.scrollable;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.squareup.picasso.Picasso;
import com.allalin.pdflibrary.view.TWXPdfViewer;
import com.allalin.singleissuelibrary.Analytics;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.UISound;
import com.allalin.singleissuelibrary.UIBase.movie.MovieArea;
import com.allalin.singleissuelibrary.UIBase.webview.UIWebview;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Scrollable;
import com.allalin.singleissuelibrary.model.Sound;
import com.allalin.singleissuelibrary.model.Webviewer;
import com.allalin.singleissuelibrary.pdf.PdfHandler;

import java.util.ArrayList;
import java.util.List;

public class ScrollableView extends ScrollView {
    /**
     * Top offset of the frame that paging snaps to; the ACTION_UP handler changes it only in whole
     * getScaledH() steps, and only while it stays between 0 and the last frame.
     */
    private int pagingPosition;
    /**
     * Touch position at the last ACTION_DOWN; onScrollChanged also overwrites mLastTouchY with the
     * scroll offset whenever either border is reached.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Drag distance, taken from the system overfling distance, that a vertical move must exceed
     * before it pages or releases the gesture at a border.
     */
    private int mTouchSlop;
    /**
     * Height of one background strip, two thirds of ReaderApplication.height; with a height of
     * 1200, each strip is 800 px tall.
     */
    private int SPLIT_HEIGHT;
    private Scrollable scrollable;
    /**
     * The border flags record whether the last scroll reached an end; analyticsSend makes the
     * scrollable page view be tracked at most once for this view.
     */
    private boolean hitBorderTop, hitBorderBottom, analyticsSend;
    public ScrollableInteractiveContainer interactiveContainer;
    private ScrollableBackgroundContainer backgroundContainer;
    private TwixlReaderAndroidActivity mActivity;

    /**
     * One placeholder per full background strip, in top-to-bottom order; imagesRendered holds, at
     * the same index, whether a load was started for that strip.
     */
    private List<ImageView> images = new ArrayList();
    private List<Boolean> imagesRendered = new ArrayList();
    /**
     * Extra view for the leftover height below the last full strip; it is loaded once and
     * onScrollChanged never recycles it.
     */
    private ImageView imageviewlatest;
    private String backgroundUrl;
    /**
     * lowImagePosition and highImagePosition are 1-based bounds of the loaded window, so strips
     * lowImagePosition - 1 through highImagePosition - 1 hold images. lowImageY and highImageY are
     * the scroll offsets that shift the window up or down, and lowImage and highImage cycle
     * through the labels 1 to 3 as it moves. maxImagePosition is the number of full strips.
     */
    private int pageWidth, lowImagePosition = 1, highImagePosition = 1, maxImagePosition, lowImage = 1, highImage = 1, lowImageY, highImageY;
    /**
     * Bound to the thread that builds the view; scrollSmooth uses it to defer scrolling.
     */
    private Handler mHandler = new Handler();
    private final Context context;

    public ScrollableView(Context context, Scrollable scrollable) {
        super(context);
        TMLog.ed(ScrollableView.class, "scrollableView");
        this.scrollable = scrollable;
        this.context = context;
        analyticsSend = false;
        SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0 / 3.0);
        mActivity = (TwixlReaderAndroidActivity) context;
        pagingPosition = 0;
        mTouchSlop = ViewConfiguration.get(context).getScaledOverflingDistance();
        hitBorderTop = true;
        hitBorderBottom = false;
        // Created before the task starts because onPostExecute adds the strip views to this
        // container.
        backgroundContainer = new ScrollableBackgroundContainer(mActivity);
        interactiveContainer = new ScrollableInteractiveContainer(mActivity);
        interactiveContainer.setTag("default");
        // Resolves the background URL off the UI thread; strips exist only after onPostExecute, so
        // scrolling before then moves no strips.
        new AsyncBitmapTask().execute();
        setVerticalScrollBarEnabled(scrollable.isShowScrollbars());
        setHorizontalScrollBarEnabled(scrollable.isShowScrollbars());
        RelativeLayout contentLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scrollable.getScaledContentW(), scrollable.getScaledContentH());
        // The background is added first so that the interactive layer is drawn above it; both
        // share the scaled content size.
        contentLayout.addView(backgroundContainer, params);
        contentLayout.addView(interactiveContainer, params);
        addView(contentLayout, params);
        setLayoutParams(params);
        final float scaleFactor = scrollable.getFullVisibleScale();
        // Adds the movie views, tagged "movie" + id, and the web viewers now, so that runAutoPlay
        // and stopMovieBecauseSoundStarted can later find the movies by tag.
        checkScrollableContent(mActivity, scrollable, interactiveContainer, scaleFactor);

        class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                TMLog.ed(getClass(), "onSingleTapConfirmed");
                // The scrollable is first asked in its own content coordinates, where the scroll
                // offset is added to y. Only if it does not handle the tap is the point converted
                // to page coordinates by adding the global offset and the scrollable's scaled
                // position.
                if (!mActivity.tapCheckScrollable(scrollable, interactiveContainer, (int) event.getX(), (int) event.getY() + getScrollY())) {
                    mActivity.tapCheck(ReaderApplication.offsetX + event.getX() + scrollable.getX() * ReaderApplication.scale, ReaderApplication.offsetY + event.getY() + scrollable.getY() * ReaderApplication.scale);
                }

                return super.onSingleTapConfirmed(event);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                TMLog.ed(getClass(), "onDown");
                // Claims the gesture from the third ancestor up at the start of every touch; the
                // ACTION_MOVE branch hands it back when the drag goes sideways or past a border.
                getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }

        final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final float x = event.getX();
                final float y = event.getY();
                // Distances from the last ACTION_DOWN point. On ACTION_DOWN itself they use the
                // previous gesture's point, but that case ignores them.
                int deltaY = (int) Math.abs(y - mLastTouchY);
                int deltaX = (int) Math.abs(x - mLastTouchX);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mLastTouchX = event.getX();
                        mLastTouchY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Paging snaps by whole frame heights. A drag under half the frame height
                        // returns to pagingPosition, as does a drag past the first or last frame. For
                        // example, with a frame height of 800, a 500 px upward drag moves
                        // pagingPosition on by 800.
                        if (scrollable.isEnablePaging() && deltaY > mTouchSlop) {
                            // A finger moving up (y falls) means advancing to the next frame,
                            // unless the drag is too short or already on the last frame.
                            if (y - mLastTouchY < 0) {
                                if (deltaY < scrollable.getScaledH() / 2 || pagingPosition + scrollable.getScaledH() >= scrollable.getScaledContentH()) {
                                    scrollSmooth(0, pagingPosition);
                                } else {
                                    pagingPosition += scrollable.getScaledH();
                                    scrollSmooth(0, pagingPosition);
                                }
                            } else if (y - mLastTouchY > 0) {
                                // Dragging down goes back one frame, unless the drag is under half
                                // a frame or the view is already on the first one.
                                if (deltaY < scrollable.getScaledH() / 2 || pagingPosition <= 0) {
                                    scrollSmooth(0, pagingPosition);
                                } else {
                                    pagingPosition -= scrollable.getScaledH();
                                    scrollSmooth(0, pagingPosition);
                                }
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // A sideways drag over a third of the scaled width, for example over 200
                        // px when the width is 600, lets the ancestor take the gesture. It also
                        // tracks the analytics page view once, if the scrollable has a name.
                        if (deltaX > scrollable.getScaledW() / 3) {
                            getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            if (!scrollable.getAnalyticsName().equals("") && !analyticsSend) {
                                analyticsSend = true;
                                Analytics.trackPageView(false, new String[]{"scrollable", scrollable.getAnalyticsName()});
                            }
                        }
                        // At a border, a vertical drag that goes further past it is released to
                        // the ancestor: downward at the top, upward at the bottom.
                        if (deltaY > mTouchSlop) {
                            if (hitBorderTop && y - mLastTouchY > 0) {
                                getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            } else if (hitBorderBottom && y - mLastTouchY < 0) {
                                getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }
                    }
                }
                // Every event, including those handled above, also goes to the gesture detector,
                // and its result becomes this listener's return value.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Relies on the tagged movie views that the constructor added through checkScrollableContent.
     */
    public void runAutoPlay() {
        final float scale = scrollable.getFullVisibleScale();
        runScrollableAutoPlay(mActivity, scrollable, interactiveContainer, scale);
    }

    public void stopAutoPlay() {

    }

    private void scrollSmooth(final int x, final int y) {
        TMLog.ed(getClass(), "scrollBy");
        // Posting defers smoothScrollTo to a later message on the handler's thread instead of
        // scrolling inside the touch callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ScrollableView.this.smoothScrollTo(x, y);
            }
        });
    }

    /**
     * Builds the overlay views once: each movie becomes a MovieArea tagged "movie" + id, and each
     * webviewer goes through addWebViewer.
     */
    private void checkScrollableContent(TwixlReaderAndroidActivity activity, Scrollable scrollable, RelativeLayout interactiveContentLayout, float scale) {
        TMLog.ed(ScrollableView.class, "checkScrollableAutoplay");
        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            Movie movie = scrollable.getMovies().get(i);
            MovieArea movieArea = new MovieArea(getContext(), movie, MovieArea.MovieLayoutType.SCROLLABLE);
            movieArea.setTag("movie" + movie.getId());
            interactiveContentLayout.addView(movieArea);
        }

        for (int i = 0; i < scrollable.getWebviewers().size(); i++) {
            addWebViewer(activity, interactiveContentLayout, scrollable.getWebviewers().get(i));
        }
    }

    /**
     * Movies are scanned before sounds, so an autoplay movie is chosen over any auto sound; once
     * one item starts, the flag skips every remaining one.
     */
    private void runScrollableAutoPlay(TwixlReaderAndroidActivity activity, Scrollable scrollable, RelativeLayout interactiveContentLayout, float scale) {
        TMLog.ed(ScrollableView.class, "checkScrollableAutoplay");
        // only the first autoplay item (movie or sound) is started
        boolean stopAutoPlayFlag = false;
        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            if (!stopAutoPlayFlag) {
                Movie movie = scrollable.getMovies().get(i);
                if (movie.isAutoplay()) {
                    // The lookup relies on the tag set in checkScrollableContent.
                    MovieArea movieArea = interactiveContentLayout.findViewWithTag("movie" + movie.getId());
                    movieArea.startMovie(false);
                    stopAutoPlayFlag = true;
                }
            }
        }

        for (int i = 0; i < scrollable.getSounds().size(); i++) {
            if (!stopAutoPlayFlag) {
                Sound sound = scrollable.getSounds().get(i);
                if (sound.isAuto()) {
                    UISound.createAudio(activity, sound, (int) (sound.getDelay()));
                    stopAutoPlayFlag = true;
                }
            }
        }
    }

    /**
     * Stops each movie except the one whose id matches, using the same tag lookup as
     * runScrollableAutoPlay.
     */
    public void stopMovieBecauseSoundStarted(int id) {
        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            Movie movie = scrollable.getMovies().get(i);
            if (movie.getId() != id) {
                MovieArea movieArea = interactiveContainer.findViewWithTag("movie" + movie.getId());
                movieArea.stopMovie();
            }
        }
    }

    /**
     * Places a viewer at its scaled rectangle; at scale 1.5, a viewer at x 100 with width 200 gets
     * a left margin of 150 and a width of 300. URLs containing ".pdf" anywhere get a PDF viewer
     * and all others a UIWebview layout, and in both cases the activity is told about the asset
     * load.
     */
    private void addWebViewer(TwixlReaderAndroidActivity activity, RelativeLayout interactiveContentLayout, Webviewer webviewer) {
        TMLog.ed(ScrollableView.class, "addWebViewer");
        int posX = (int) Math.round(ReaderApplication.scale * webviewer.getX());
        int posY = (int) Math.round(ReaderApplication.scale * webviewer.getY());
        int width = (int) Math.round(ReaderApplication.scale * webviewer.getW());
        int height = (int) Math.round(ReaderApplication.scale * webviewer.getH());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(posX, posY, 0, 0);
        if (webviewer.getUrl().contains(".pdf")) {
            TWXPdfViewer pdfViewer = new TWXPdfViewer(getContext());
            // The local file path is read from the URL form that TMFile.getPdfviewUrl returns.
            String pdfPath = Uri.parse(TMFile.getPdfviewUrl(webviewer.getUrl())).getPath();
            // An init failure is only printed, and the viewer is still added to the layout.
            try {
                pdfViewer.init(
                        new PdfHandler(activity.properties, activity.getCurrentArticle().getName(), pdfPath),
                        pdfPath,
                        "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            interactiveContentLayout.addView(pdfViewer, params);
        } else {
            interactiveContentLayout.addView(
                    new UIWebview(activity, webviewer, interactiveContentLayout, activity.mCustomViewContainer).getLayout(), params);
        }
        activity.sendMessageBack("assetLoad", webviewer.getUrl());
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        // Reaching either end sets only that end's flag and resets mLastTouchY to the scroll
        // offset; any offset between the ends clears both flags.
        if (scrollY <= 0) {
            hitBorderTop = true;
            mLastTouchY = scrollY;
        } else if (scrollY >= (scrollable.getScaledContentH() - scrollable.getScaledH())) {
            hitBorderBottom = true;
            mLastTouchY = scrollY;
        } else {
            hitBorderTop = false;
            hitBorderBottom = false;
        }

        // Before onPostExecute has run, maxImagePosition is 0 and the lists are empty, so no
        // branch below touches images.
        // A fast scroll can pass more than one strip between two events, so the window moves a
        // strip at a time until it holds scrollY again.
        do {
            // Direction comes from this event alone: a negative change moves the window up, and
            // any other change moves it down or only runs the cleanup.
            if ((scrollY - oldScrollY) < 0) {
                //lower scroll
                if (lowImagePosition > 1 && scrollY < lowImageY) {
                    // The three branches load and shift the same way and differ only in how
                    // lowImage and highImage rotate through 1 to 3.
                    if (highImage == 1) {
                        if (!imagesRendered.get(lowImagePosition - 2)) {
                            imagesRendered.set(lowImagePosition - 2, true);
                            ImageView toPosition = images.get(lowImagePosition - 2);
                            // backgroundUrl already carries a query string, so start-y is appended
                            // with &. Its value is the strip's top in content pixels, for example
                            // 1600 for strip 2 with 800 px strips.
                            Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT * (lowImagePosition - 2))).resize(pageWidth, SPLIT_HEIGHT).into(toPosition);
                        }
                        highImage = 3;
                        lowImage = 1;
                        lowImagePosition--;
                        highImagePosition--;
                        lowImageY -= SPLIT_HEIGHT;
                        highImageY -= SPLIT_HEIGHT;
                    } else if (highImage == 2) {
                        if (!imagesRendered.get(lowImagePosition - 2)) {
                            imagesRendered.set(lowImagePosition - 2, true);
                            ImageView toPosition = images.get(lowImagePosition - 2);
                            Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT * (lowImagePosition - 2))).resize(pageWidth, SPLIT_HEIGHT).into(toPosition);
                        }
                        highImage = 1;
                        lowImage = 2;
                        lowImagePosition--;
                        highImagePosition--;
                        lowImageY -= SPLIT_HEIGHT;
                        highImageY -= SPLIT_HEIGHT;
                    } else if (highImage == 3) {
                        if (!imagesRendered.get(lowImagePosition - 2)) {
                            imagesRendered.set(lowImagePosition - 2, true);
                            ImageView toPosition = images.get(lowImagePosition - 2);
                            Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT * (lowImagePosition - 2))).resize(pageWidth, SPLIT_HEIGHT).into(toPosition);
                        }
                        highImage = 2;
                        lowImage = 3;
                        lowImagePosition--;
                        highImagePosition--;
                        lowImageY -= SPLIT_HEIGHT;
                        highImageY -= SPLIT_HEIGHT;
                    }
                }
            } else {
                //higher scroll
                if (maxImagePosition > highImagePosition && scrollY > highImageY) {
                    if (lowImage == 1) {
                        if (!imagesRendered.get(highImagePosition)) {
                            imagesRendered.set(highImagePosition, true);
                            ImageView toPosition = images.get(highImagePosition);
                            Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT * highImagePosition)).resize(pageWidth, SPLIT_HEIGHT).into(toPosition);
                        }
                        highImage = 1;
                        lowImage = 2;
                        lowImagePosition++;
                        highImagePosition++;
                        lowImageY += SPLIT_HEIGHT;
                        highImageY += SPLIT_HEIGHT;
                    } else if (lowImage == 2) {
                        if (!imagesRendered.get(highImagePosition)) {
                            imagesRendered.set(highImagePosition, true);
                            ImageView toPosition = images.get(highImagePosition);
                            Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT * (highImagePosition))).resize(pageWidth, SPLIT_HEIGHT).into(toPosition);
                        }
                        highImage = 2;
                        lowImage = 3;
                        lowImagePosition++;
                        highImagePosition++;
                        lowImageY += SPLIT_HEIGHT;
                        highImageY += SPLIT_HEIGHT;
                    } else if (lowImage == 3) {
                        if (!imagesRendered.get(highImagePosition)) {
                            imagesRendered.set(highImagePosition, true);
                            ImageView toPosition = images.get(highImagePosition);
                            Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT * highImagePosition)).resize(pageWidth, SPLIT_HEIGHT).into(toPosition);
                        }
                        highImage = 3;
                        lowImage = 1;
                        lowImagePosition++;
                        highImagePosition++;
                        lowImageY += SPLIT_HEIGHT;
                        highImageY += SPLIT_HEIGHT;
                    }
                }
                //clean the images at lowImagePosition - 2 and highImagePosition
                if ((lowImagePosition - 2) >= 0) {
                    ImageView toClean = images.get(lowImagePosition - 2);
                    Picasso.get().cancelRequest(toClean);
                    if (toClean != null) {
                        imagesRendered.set(lowImagePosition - 2, false);
                        toClean.setImageDrawable(null);
                        toClean.setImageBitmap(null);
                    }
                }

                if (highImagePosition < images.size()) {
                    ImageView toClean = images.get(highImagePosition);
                    Picasso.get().cancelRequest(toClean);
                    if (toClean != null) {
                        imagesRendered.set(highImagePosition, false);
                        toClean.setImageDrawable(null);
                        toClean.setImageBitmap(null);
                    }
                }
            }
        } while (scrollY - oldScrollY < 0 ? lowImagePosition > 1 && scrollY < lowImageY : maxImagePosition > highImagePosition && scrollY > highImageY);
    }

    /**
     * doInBackground resolves the background image URL, and onPostExecute builds the strip
     * placeholders on the UI thread.
     */
    private class AsyncBitmapTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String asseturl = scrollable.getFile();
            int w = scrollable.getScaledContentW();
            int h = scrollable.getScaledContentH();
            //resolve the background image url
            if (ReaderApplication.isInAssets(context, "magazine/" + asseturl)) {
                return "magazine/" + asseturl + "?handle_by_twixl=true&assets=true";
            } else {
                return FileLocator.getPathForUrl(asseturl, ReaderApplication.readeractivity, 0, w, h, true).getPath() + "?handle_by_twixl=true";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            backgroundUrl = result;
            pageWidth = scrollable.getScaledContentW();
            int totalHeight = scrollable.getScaledContentH();
            // Integer division counts only full strips: content 3000 px high with 800 px strips
            // gives 3 strips and leaves 600 px for the remainder view.
            int amtOfPages = totalHeight / SPLIT_HEIGHT;

            //add amount of image placeholders
            for (int i = 0; i < amtOfPages; i++) {
                ImageView iv = new ImageView(context);
                iv.setLayerType(ImageView.LAYER_TYPE_NONE, null);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                // Each placeholder sits at the top of its strip, i * SPLIT_HEIGHT.
                lp.setMargins(0, SPLIT_HEIGHT * i, 0, 0);
                iv.setLayoutParams(lp);
                backgroundContainer.addView(iv); //add to the container
                images.add(iv); //add to the array
                imagesRendered.add(false); //mark the image as not loaded
            }
            //handle the remaining height
            double rest = (double) totalHeight % (double) SPLIT_HEIGHT;
            // The window starts at strip 0, with the downward threshold one strip lower.
            maxImagePosition = amtOfPages;
            lowImageY = 0;
            highImageY = (SPLIT_HEIGHT);

            // Up to the first three strips load right away, and highImagePosition ends up equal to
            // how many there are; only the first two ask for width priority.
            if (amtOfPages > 0) {
                imagesRendered.set(0, true);
                Picasso.get().load(backgroundUrl + "&width_priority=true").resize(pageWidth, SPLIT_HEIGHT).into(images.get(0));
                highImage = 1;
                highImagePosition = 1;
            }
            if (amtOfPages > 1) {
                imagesRendered.set(1, true);
                Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT * 1) + "&width_priority=true").resize(pageWidth, SPLIT_HEIGHT).into(images.get(1));
                highImage = 2;
                highImagePosition = 2;
            }
            if (amtOfPages > 2) {
                imagesRendered.set(2, true);
                Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT * 2)).resize(pageWidth, SPLIT_HEIGHT).into(images.get(2));
                highImage = 3;
                highImagePosition = 3;
            }

            // The leftover band below the last full strip is loaded at its exact height and placed
            // after it; with the numbers above, it is 600 px tall at y 2400.
            if (rest > 0) {
                imageviewlatest = new ImageView(context);
                Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT * amtOfPages)).resize(pageWidth, (int) rest).into(imageviewlatest);
                imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pageWidth, (int) rest);
                lp.setMargins(0, amtOfPages * SPLIT_HEIGHT, 0, 0);
                imageviewlatest.setLayoutParams(lp);
                backgroundContainer.addView(imageviewlatest);
            }
        }
    }

    public void scrollToTop() {
        TMLog.ed(getClass(), "scrollToTop");
        // Posted so that fullScroll runs on the UI thread after the current message rather than at
        // once.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }


    public void scrollToBottom() {
        TMLog.ed(getClass(), "scrollToBottom");
        // Uses the same deferral as scrollToTop.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Cancels pending Picasso loads and clears every strip and the remainder view. It then lets
     * the interactive container clean up, removes the touch listener and asks the runtime to
     * collect garbage.
     */
    public void cleanUp() {
        TMLog.ed(getClass(), "cleanup");
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i) != null) {
                Picasso.get().cancelRequest(images.get(i));
                images.get(i).setImageBitmap(null);
            }
        }
        if (imageviewlatest != null) {
            Picasso.get().cancelRequest(imageviewlatest);
            imageviewlatest.setImageBitmap(null);
        }

        if (interactiveContainer != null) {
            interactiveContainer.cleanup();
        }
        this.setOnTouchListener(null);

        System.gc();
    }
}
