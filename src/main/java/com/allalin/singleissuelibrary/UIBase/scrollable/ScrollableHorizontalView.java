/*
 * Builds a scrollable area of a publication page inside a HorizontalScrollView: a background layer
 * holds the scrollable's image or the first page of its PDF, and an interactive layer above it
 * holds movie areas and web or PDF viewers. The constructor starts the background load, which
 * finishes either through Picasso calling the Target methods or on a worker thread; in both cases
 * the finished ImageView or tiles are added to the background layer on the UI thread. Backgrounds
 * larger than 2048 pixels on either side are cut into tiles by superglue. Drag deltas go to the
 * enclosing ScrollView, and each touch event is then also handled by this view's own scrolling.
 * Movie views are tagged with their movie id when built, and the autoplay and stop methods find
 * them again by that tag, so they rely on the constructor having run.
 */
package com.allalin.singleissuelibrary.UIBase.scrollable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.allalin.pdflibrary.view.TWXPdfViewer;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.UISound;
import com.allalin.singleissuelibrary.UIBase.movie.MovieArea;
import com.allalin.singleissuelibrary.UIBase.webview.UIWebview;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.model.Scrollable;
import com.allalin.singleissuelibrary.model.Sound;
import com.allalin.singleissuelibrary.model.Webviewer;
import com.allalin.singleissuelibrary.pdf.PdfHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ScrollableHorizontalView extends HorizontalScrollView implements Target {

    /**
     * Bottom layer: receives one ImageView or a set of tiles once the background has loaded.
     */
    private ScrollableBackgroundContainer backgroundContainer;
    /**
     * Top layer holding the MovieAreas tagged 'movie' + id and the web or PDF viewers.
     */
    public ScrollableInteractiveContainer interactiveContainer;

    /**
     * The constructing Context cast to the reader activity, so this view can only be built from
     * that activity; any other Context throws ClassCastException in the constructor.
     */
    private TwixlReaderAndroidActivity mActivity;
    /**
     * Enclosing scroll view that receives the drag deltas from onTouchEvent.
     */
    private ScrollView scrollView;

    /**
     * Bound to the looper of the thread that constructs this view; scrollSmooth posts to it.
     */
    private Handler mHandler = new Handler();

    /**
     * Model supplying the file name, content sizes, scrollbar flag and the movie, sound and web
     * viewer lists used throughout.
     */
    private Scrollable scrollable;
    private boolean analyticsSend;

    /**
     * Last pointer position seen by onTouchEvent, the reference point for the next scroll delta.
     */
    private float touchDownX;
    private float touchDownY;

    private float mLastTouchY;
    private int mTouchSlop;

    public ScrollableHorizontalView(Context context, Scrollable scrollable, ScrollView scrollView) {
        super(context);
        TMLog.ed(ScrollableHorizontalView.class, "scrollableView");

        this.scrollable = scrollable;
        this.scrollView = scrollView;
        this.analyticsSend = false;

        mActivity = (TwixlReaderAndroidActivity) context;
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        mTouchSlop = viewConfiguration.getScaledOverflingDistance();

        // Both containers must exist before addContentToScrollable runs, since Picasso can deliver
        // a cached bitmap to onBitmapLoaded during that call and it adds views to
        // backgroundContainer.
        this.backgroundContainer = new ScrollableBackgroundContainer(mActivity);
        this.interactiveContainer = new ScrollableInteractiveContainer(mActivity);
        this.interactiveContainer.setTag("default");
        addContentToScrollable();

        // One flag from the model switches both scrollbar directions together.
        this.setVerticalScrollBarEnabled(scrollable.isShowScrollbars());
        this.setHorizontalScrollBarEnabled(scrollable.isShowScrollbars());

        // One wrapper holds both layers at the scaled content size; the same LayoutParams object
        // is reused for both layers, the wrapper and this view itself.
        RelativeLayout scrollableAreaLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams containerLayoutParams =
                new RelativeLayout.LayoutParams(scrollable.getScaledContentW(), scrollable.getScaledContentH());
        // Order matters: the later child draws on top and receives touches first, so the
        // interactive layer covers the background.
        scrollableAreaLayout.addView(backgroundContainer, containerLayoutParams);
        scrollableAreaLayout.addView(interactiveContainer, containerLayoutParams);
        addView(scrollableAreaLayout, containerLayoutParams);

        this.setLayoutParams(containerLayoutParams);
        // Adding movies and web viewers here, in the constructor, lets runAutoPlay and
        // stopMovieBecauseSoundStarted find the movie views by tag later.
        checkScrollableContent(mActivity, scrollable, interactiveContainer, scrollable.getFullVisibleScale());
    }

    /**
     * bitmap loaded from Picasso
     *
     * @param bitmap
     * @param from
     */
    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        // Picks the layout from the scrollable's scaled content size, not the bitmap's own size:
        // up to 2048 on both sides the bitmap goes into one ImageView sized to the content,
        // otherwise superglue cuts it into tiles laid out at their own pixel size.
        final int contentW = scrollable.getScaledContentW();
        final int contentH = scrollable.getScaledContentH();
        if (contentW <= 2048 && contentH <= 2048) {
            final RelativeLayout.LayoutParams backgroundParams =
                    new RelativeLayout.LayoutParams(contentW,
                            contentH);

            backgroundParams.setMargins(0, 0, 0, 0);
//                image box
            final ImageView backgroundImage = new ImageView(mActivity);
            backgroundImage.setLayerType(View.LAYER_TYPE_NONE, null);
            backgroundImage.setImageBitmap(bitmap);

            // The Thread is used only as a Runnable: runOnUiThread calls its run method on the
            // main thread and no new thread starts, so addView happens on the UI thread whichever
            // thread delivered the bitmap.
            Thread thread =
                    new Thread(new Runnable() {
                        public void run() {
                            backgroundContainer.addView(backgroundImage, backgroundParams);
                        }
                    });

            mActivity.runOnUiThread(thread);
        } else {
            RelativeLayout.LayoutParams myLayoutParams =
                    new RelativeLayout.LayoutParams(contentW,
                            contentH);

            myLayoutParams.setMargins(0, 0, 0, 0);
//                image box
            RelativeLayout r = new RelativeLayout(mActivity);
            r.setLayoutParams(myLayoutParams);

            // The bitmap is rendered at the content size already, so the tiles keep its size
            final ArrayList<View> bigviews =
                    superglue(mActivity, bitmap, scrollable, 1);

            // Tiles are added in superglue's column-by-column order, each placed only by the
            // margins superglue gave it.
            Thread thread =
                    new Thread(new Runnable() {
                        public void run() {
                            for (View v : bigviews) {
                                backgroundContainer.addView(v);
                            }
                        }
                    });

            mActivity.runOnUiThread(thread);
        }
    }

    /**
     * A failed load adds nothing, so the background layer stays empty while the interactive layer
     * is unaffected.
     */
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

    }

    /**
     * No placeholder is shown while the bitmap loads.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    //    handle dragging
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // ACTION_DOWN stores the start point; each ACTION_MOVE and the final ACTION_UP scroll the
        // outer ScrollView by stored-minus-current position, so moving the finger from y=500 to
        // y=460 scrolls it by +40. The int cast truncates each step toward zero, so a 0.6 pixel
        // step scrolls nothing and, because the reference point still moves, that fraction is not
        // carried over.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                float moveY = ev.getY();


                int deltaMovementX = (int) (touchDownX - moveX);
                int deltaMovementY = (int) (touchDownY - moveY);


                scrollView.scrollBy(deltaMovementX, deltaMovementY);
                // The next move scrolls by the distance from this one
                touchDownX = moveX;
                touchDownY = moveY;
                break;
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float upX = ev.getX();
                float upY = ev.getY();

                // Scrolls the distance left since the last ACTION_MOVE; the stored point is not
                // reset here and is replaced at the next ACTION_DOWN.
                int deltaUpMovementX = (int) (touchDownX - upX);
                int deltaUpMovementY = (int) (touchDownY - upY);


                scrollView.scrollBy(deltaUpMovementX, deltaUpMovementY);

                break;
        }

        // The event is still passed to HorizontalScrollView, which does its own horizontal
        // scrolling and fling handling.
        return super.onTouchEvent(ev);
    }

    /**
     * Starts the background load and returns without waiting; the choice between PDF and image
     * rests only on the .pdf suffix of the file name.
     */
    private void addContentToScrollable() {
        TMLog.ed(ScrollableZoomView.class, "addContentToScrollable");
//        load first page or create background image
        final String scrollableResourceName = scrollable.getFile();

        // A PDF is rendered as its first page (page=0) through Picasso, resized with centerInside
        // into the scaled content box, which keeps the aspect ratio so one side can come out
        // smaller than the box; the result reaches onBitmapLoaded through this Target.
        if (scrollable.getFile().endsWith(".pdf")) {
            final int renderWidth = scrollable.getScaledContentW();
            final int renderHeight = scrollable.getScaledContentH();
            // PDFs found in the assets under magazine/ are loaded by asset path with extra query
            // flags; any other PDF is first resolved to a local file by FileLocator at the scaled
            // render size.
            if (ReaderApplication.isInAssets(this.getContext(), "magazine/" + scrollableResourceName)) {
                Picasso.get()
                        .load("magazine/" + scrollableResourceName + "?handle_by_twixl=true&assets=true&page=0")
                        .centerInside()
                        .resize(renderWidth, renderHeight)
                        .into(this);
            } else {

                File pdfRender =
                        FileLocator.getPathForUrl(scrollableResourceName, ReaderApplication.readeractivity, 0, renderWidth, renderHeight, false);

                Picasso.get()
                        .load(pdfRender.getPath() + "?page=0")
                        .centerInside()
                        .resize(renderWidth, renderHeight)
                        .into(this);
            }

        } else {  //it is an image
            // Non-PDF files are decoded off the UI thread; only the final addView is sent back to
            // the UI thread.
            Thread imageThread =
                    new Thread() {
                        public void run() {

                            final Bitmap bitmap;
                            InputStream inputStream = null;

                            try {
                                // Magazine apps read the image from the bundled assets; other app
                                // types get a local file from FileLocator, requested at the
                                // unscaled content size.
                                if (ReaderApplication.appType == Publication.Type.magazine) {
                                    inputStream = ReaderApplication.getAppContext().getAssets().open("magazine/" + scrollable.getFile());
                                } else {
                                    File bigImage = FileLocator.getPathForUrl(scrollable.getFile(), mActivity, 0, (int) scrollable.getContentW(), (int) scrollable.getContentH(), true);
                                    inputStream = new FileInputStream(bigImage);
                                }


                                // inMutable asks the decoder for a mutable bitmap; the stream is
                                // closed right after decoding.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPurgeable = true;
                                options.inMutable = true;
                                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                inputStream.close();

                            } catch (IOException e) {
                                // Any IOException while opening or decoding is logged and ends the
                                // thread, so no background is added.
                                TMLog.e(getClass(), e);
                                return;
                            }
                            // decodeStream returns null for data it cannot decode; the background
                            // then stays empty.
                            if (bitmap == null) {
                                return;
                            }

//                            resize bitmap to the scaled content size
                            int scaledContentW = scrollable.getScaledContentW();
                            int scaledContentH = scrollable.getScaledContentH();
                            // Scaled with filtering to exactly the scaled content size, so unlike
                            // the PDF path the source aspect ratio is not kept when its
                            // proportions differ from the content box.
                            final Bitmap resizedBMP = Bitmap.createScaledBitmap(bitmap, scaledContentW, scaledContentH, true);

//            now create an imageView if it is smaller then 2048 else create multiple
                            if (scaledContentW <= 2048 && scaledContentH <= 2048) {
                                final RelativeLayout.LayoutParams backgroundParams =
                                        new RelativeLayout.LayoutParams(scaledContentW,
                                                scaledContentH);

                                backgroundParams.setMargins(0, 0, 0, 0);
//                image box
                                final ImageView backgroundImage = new ImageView(mActivity);
                                backgroundImage.setLayerType(View.LAYER_TYPE_NONE, null);
                                backgroundImage.setImageBitmap(resizedBMP);

                                Thread thread =
                                        new Thread(new Runnable() {
                                            public void run() {
                                                backgroundContainer.addView(backgroundImage, backgroundParams);
                                            }
                                        });

                                mActivity.runOnUiThread(thread);
                            } else {
                                RelativeLayout.LayoutParams myLayoutParams =
                                        new RelativeLayout.LayoutParams(scaledContentW,
                                                scaledContentH);

                                myLayoutParams.setMargins(0, 0, 0, 0);
//                image box
                                RelativeLayout r = new RelativeLayout(mActivity);
                                r.setLayoutParams(myLayoutParams);

                                // resizedBMP has the content size already, so the tiles keep its size
                                final ArrayList<View> bigviews =
                                        superglue(mActivity, resizedBMP, scrollable, 1);

                                Thread thread =
                                        new Thread(new Runnable() {
                                            public void run() {
                                                for (View v : bigviews) {
                                                    backgroundContainer.addView(v);
                                                }
                                            }
                                        });

                                mActivity.runOnUiThread(thread);
                            }

                        }
                    };

            // start returns at once, so the constructor carries on before the background exists.
            imageThread.start();
        }
    }

    /**
     * Cuts the bitmap into tiles of at most 1000x1000 pixels and returns one ImageView per tile,
     * each placed by a left and top margin. For a 2500x1800 bitmap: xamount=ceil(2.5)=3 and
     * yamount=ceil(1.8)=2, last column width 2500%1000=500 and last row height 800, so columns 0
     * and 1 hold 1000x1000 and 1000x800 tiles and column 2 holds 500x1000 and 500x800 tiles.
     */
    private ArrayList<View> superglue(TwixlReaderAndroidActivity activity, Bitmap bitmap, Scrollable scrollable, float scale) {

        TMLog.ed(ScrollableZoomView.class, "superglue");

        int maxGlueSize = 1000;


        int lastColumnWidth = bitmap.getWidth() % maxGlueSize;
        int lastRowHeight = bitmap.getHeight() % maxGlueSize;


        int xamount =
                (int)
                        Math.ceil((double) bitmap.getWidth() / maxGlueSize);
        int yamount =
                (int)
                        Math.ceil((double) bitmap.getHeight() / maxGlueSize);

        // An exact multiple leaves remainder 0, so the last row or column becomes a full tile
        // instead: a width of 3000 gives three 1000-wide columns, not a zero-wide last tile.
        if (lastRowHeight == 0) {
            lastRowHeight = maxGlueSize;
        }

        if (lastColumnWidth == 0) {
            lastColumnWidth = maxGlueSize;
        }


        // Indexed [column][row]; the loop fills every cell, taking lastColumnWidth only in the
        // last column and lastRowHeight only in the last row.
        Bitmap[][] glues = new Bitmap[xamount][yamount];

        for (int x = 0; x < xamount; x++) {
            for (int y = 0; y < yamount; y++) {
                if (x == xamount - 1 && y == yamount - 1) {
                    glues[x][y] =
                            Bitmap.createBitmap(bitmap, x * maxGlueSize, y * maxGlueSize, lastColumnWidth, lastRowHeight);
                } else {
                    if (x == xamount - 1) {
                        glues[x][y] =
                                Bitmap.createBitmap(bitmap, x * maxGlueSize, y * maxGlueSize, lastColumnWidth, maxGlueSize);
                    } else {
                        if (y == yamount - 1) {
                            glues[x][y] =
                                    Bitmap.createBitmap(bitmap, x * maxGlueSize, y * maxGlueSize, maxGlueSize, lastRowHeight);
                        } else {
                            glues[x][y] =
                                    Bitmap.createBitmap(bitmap, x * maxGlueSize, y * maxGlueSize, maxGlueSize, maxGlueSize);
                        }
                    }
                }
            }
        }

        ArrayList<View> bigviews = new ArrayList<>();

        // Margins are the tile's pixel offset times scale; with scale 1, as both callers pass, the
        // tile at column 2, row 1 gets a left margin of 2000 and a top margin of 1000 and keeps
        // its own pixel size.
        for (int x = 0; x < xamount; x++) {
            for (int y = 0; y < yamount; y++) {
                if (glues[x][y] != null) {
                    Bitmap scaledImage = glues[x][y];
                    final ImageView iv = new ImageView(activity);
                    iv.setLayerType(View.LAYER_TYPE_NONE, null);
                    iv.setImageBitmap(scaledImage);
                    final RelativeLayout.LayoutParams tileParams =
                            new RelativeLayout.LayoutParams(Math.round(scaledImage.getWidth() * scale),
                                    Math.round(
                                            scaledImage.getHeight() * scale));
                    tileParams.setMargins(
                            Math.round((x * maxGlueSize) * scale),
                            Math.round((y * maxGlueSize) * scale),
                            0,
                            0);
                    iv.setLayoutParams(tileParams);

                    bigviews.add(iv);
                }
            }
        }

        return bigviews;
    }

    /**
     * Delegates to runScrollableAutoPlay for this view's interactive container, where the
     * constructor put the tagged movie views.
     */
    public void runAutoPlay() {
        final float scale = scrollable.getFullVisibleScale();
        runScrollableAutoPlay(mActivity, scrollable, interactiveContainer, scale);
    }

    public void stopAutoPlay() {

    }

    /**
     * Posts smoothScrollTo to mHandler; smoothScrollTo treats the two arguments as an absolute
     * scroll position, not as an offset from the current one.
     */
    private void scrollSmooth(final int deltaX, final int deltaY) {
        TMLog.ed(getClass(), "scrollBy");
        mHandler.post(
                new Runnable() {
                    public void run() {
                        smoothScrollTo(deltaX, deltaY);
                    }
                });
    }

    /**
     * Adds one MovieArea per movie, tagged 'movie' + id, then one viewer per web viewer entry; the
     * movies are added first and so draw beneath the web viewers. Two movies with the same id
     * share a tag, and a lookup by that tag finds only one of them.
     */
    private void checkScrollableContent(TwixlReaderAndroidActivity activity, Scrollable scrollable, RelativeLayout scrollableArea, float scale) {
        TMLog.ed(ScrollableHorizontalView.class, "checkScrollableAutoplay");
        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            Movie movie = scrollable.getMovies().get(i);
            MovieArea movieArea = new MovieArea(getContext(), movie, MovieArea.MovieLayoutType.SCROLLABLE);
            movieArea.setTag("movie" + movie.getId());
            scrollableArea.addView(movieArea);
        }

        for (int i = 0; i < scrollable.getWebviewers().size(); i++) {
            Webviewer webviewer = scrollable.getWebviewers().get(i);
            addWebViewer(activity, scrollableArea, webviewer);
        }
    }

    /**
     * Starts at most one item: the first movie in list order marked autoplay, or, only if there is
     * none, the first sound marked auto. A movie with no tagged view in scrollableArea makes
     * findViewWithTag return null and startMovie throw, so checkScrollableContent must have added
     * it first.
     */
    private void runScrollableAutoPlay(TwixlReaderAndroidActivity activity, Scrollable scrollable, RelativeLayout scrollableArea, float scale) {
        TMLog.ed(ScrollableHorizontalView.class, "checkScrollableAutoplay");
        boolean autoplayScheduled = false;

        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            if (!autoplayScheduled) {
                Movie m = scrollable.getMovies().get(i);
                if (m.isAutoplay()) {
                    // automatic start movie
                    MovieArea movieArea = scrollableArea.findViewWithTag("movie" + m.getId());
                    movieArea.startMovie(false);
                    autoplayScheduled = true;
                }
            }
        }

        for (int i = 0; i < scrollable.getSounds().size(); i++) {
            if (!autoplayScheduled) {
                Sound s = scrollable.getSounds().get(i);
                if (s.isAuto()) {
                    // automatic start sound
                    UISound.createAudio(activity, s, (int) s.getDelay());
                    autoplayScheduled = true;
                }
            }
        }
    }

    /**
     * Stops every movie whose id differs from exceptMovieId, so an id that no movie has stops them
     * all; movies without a view in the interactive container are skipped.
     */
    public void stopMovieBecauseSoundStarted(int exceptMovieId) {
        // do purge for movies
        for (int i = 0; i < scrollable.getMovies().size(); i++) {
            Movie m = scrollable.getMovies().get(i);

            if (m.getId() != exceptMovieId) {
                MovieArea movieArea = interactiveContainer.findViewWithTag("movie" + m.getId());
                if (movieArea != null) {
                    movieArea.stopMovie();
                }
            }
        }
    }

    /**
     * Places the viewer at its model rectangle times the global ReaderApplication.scale: with
     * scale 1.5, an x of 100 and a width of 200 give a left margin of 150 and a width of 300.
     */
    private void addWebViewer(TwixlReaderAndroidActivity activity, RelativeLayout scrollableArea, Webviewer webviewer) {
        TMLog.ed(ScrollableHorizontalView.class, "addWebViewer");
        int left = (int) Math.round(ReaderApplication.scale * webviewer.getX());
        int top = (int) Math.round(ReaderApplication.scale * webviewer.getY());
        int width = (int) Math.round(ReaderApplication.scale * webviewer.getW());
        int height = (int) Math.round(ReaderApplication.scale * webviewer.getH());

        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(width, height);
        webViewLayoutParams.setMargins(left, top, 0, 0);

        // A URL containing .pdf anywhere, not only at the end, gets a native PDF viewer opened on
        // the path part of the URL that TMFile.getPdfviewUrl returns; everything else is wrapped
        // in a UIWebview whose layout is added.
        if( webviewer.getUrl().contains(".pdf") ){
            TWXPdfViewer pdfView = new TWXPdfViewer(getContext());
            String filename = Uri.parse(TMFile.getPdfviewUrl(webviewer.getUrl())).getPath();
            try {
                pdfView.init(new PdfHandler(activity.properties,activity.getCurrentArticle().getName(),filename),filename,"");
            } catch (Exception e) {
                e.printStackTrace();
            }
            scrollableArea.addView(pdfView, webViewLayoutParams);
        } else {
            UIWebview uiWebview = new UIWebview(activity, webviewer, scrollableArea, activity.mCustomViewContainer);
            scrollableArea.addView(uiWebview.getLayout(), webViewLayoutParams);
        }

        // Reported for both kinds of viewer, after the view is added.
        activity.sendMessageBack("assetLoad", webviewer.getUrl());
    }

    /**
     * Posting defers the scroll until pending layout has run, so the content size is known when
     * fullScroll runs.
     */
    public void scrollToTop() {
        TMLog.ed(getClass(), "scrollToTop");
        this.post(
                new Runnable() {
                    public void run() {
                        fullScroll(View.FOCUS_UP);
                    }
                });
    }

    /**
     * Posted for the same reason as scrollToTop.
     */
    public void scrollToBottom() {
        TMLog.ed(getClass(), "scrollToBottom");
        this.post(
                new Runnable() {
                    public void run() {
                        fullScroll(View.FOCUS_DOWN);
                    }
                });
    }

    /**
     * Releases background bitmaps first, then detaches everything and drops the touch listener.
     * Only ImageViews found one level inside RelativeLayout children of the background layer have
     * their bitmaps cleared.
     */
    public void cleanUp() {
        TMLog.ed(getClass(), "cleanup");

        for (int i = 0; i < backgroundContainer.getChildCount(); i++) {
            View childA = backgroundContainer.getChildAt(i);
            if (childA instanceof RelativeLayout) {
                RelativeLayout childARel = (RelativeLayout) childA;
                for (int j = 0; j < childARel.getChildCount(); j++) {
                    final View childB = childARel.getChildAt(j);
                    if (childB instanceof ImageView) {
                        ((ImageView) childB).setImageBitmap(null);
                    }
                }
            }
        }

        // Detaching the wrapper removes both layers from this view at once.
        this.removeAllViews();
        this.removeAllViewsInLayout();

        this.setOnTouchListener(null);

        // System.gc is only a request; the collector may not run right away.
        System.gc();
    }
}
