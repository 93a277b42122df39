/*
 * Builds and drives the interactive layer of one page. render reads the Page model and adds child
 * views for movies, sound placeholders, web viewers, image sequences, scrollables and buttons,
 * each placed by top and left margins in scaled pixels. contentLoaded makes render build these
 * only once, until cleanUp releases every child, removes them all and clears the flag.
 * runAutoPlay, stopAutoPlay and cleanUp walk the children by type. Movie views carry the tag
 * "movie" plus their id, and this tag is how runAutoPlay, checkForMovieActions and
 * stopMovieBecauseSoundStarted find them.
 */
package com.allalin.singleissuelibrary.core;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.pdflibrary.view.TWXPdfViewer;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.UIButton;
import com.allalin.singleissuelibrary.UIBase.UISound;
import com.allalin.singleissuelibrary.UIBase.imagesequence.UIImageSequence;
import com.allalin.singleissuelibrary.UIBase.movie.MovieArea;
import com.allalin.singleissuelibrary.UIBase.multistate.MultistateViewFlipper;
import com.allalin.singleissuelibrary.UIBase.scrollable.ScrollableHorizontalView;
import com.allalin.singleissuelibrary.UIBase.scrollable.ScrollableView;
import com.allalin.singleissuelibrary.UIBase.scrollable.ScrollableZoomView;
import com.allalin.singleissuelibrary.UIBase.webview.UIWebview;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Action;
import com.allalin.singleissuelibrary.model.ImageSequence;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Multistate;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.model.Scrollable;
import com.allalin.singleissuelibrary.model.Sound;
import com.allalin.singleissuelibrary.model.TMButton;
import com.allalin.singleissuelibrary.model.Webviewer;
import com.allalin.singleissuelibrary.pdf.PdfHandler;

public class PageInteractiveContent extends RelativeLayout {

    private Page page;
    /**
     * Set at the start of render and cleared only at the end of cleanUp.
     */
    public boolean contentLoaded;
    /**
     * The context cast to the reader activity, used for layout params, web view containers and
     * button actions. The cast throws ClassCastException for any other kind of context.
     */
    private TwixlReaderAndroidActivity activity;

    public PageInteractiveContent(Context context, Page page, int w, int h) {
        super(context);
        TMLog.ed(getClass(), "PageInteractiveContent ");
        this.activity = (TwixlReaderAndroidActivity) context;
        this.page = page;
    }

    public void render(final ScrollView scrollViewCurrentPage) {
        TMLog.ed(getClass(), "render ");
        // movies
        if (!contentLoaded) {
            // The flag is set before any view is built, so a second render call adds nothing until
            // cleanUp runs.
            contentLoaded = true;
            for (int i = 0; i < page.getMovies().size(); i++) {
                final Movie m = page.getMovies().get(i);
                final MovieArea movie = new MovieArea(getContext(), m, MovieArea.MovieLayoutType.VANILLA);
                // This tag is the lookup key for movie views in the other methods of this class.
                movie.setTag("movie" + m.getId());
                addView(movie);

                // A half-transparent cyan debug overlay inside the movie area. Negative
                // coordinates become a margin of 0; for example, x = -12.4 truncates to -12 and
                // then becomes 0.
                if (PlistProperties.showInteractiveElements()) {
                    double x = m.getScaledX();
                    double y = m.getScaledY();
                    double w = m.getScaledW();
                    double h = m.getScaledH();

                    View overlay = new View(activity);
                    overlay.setBackgroundColor(Color.CYAN);
                    overlay.setAlpha(0.5f);
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) w, (int) h);

                    param.setMargins(Math.max(0, (int) x), Math.max(0, (int) y), 0, 0);
                    overlay.setLayoutParams(param);
                    movie.addView(overlay);
                }
            }

            // sounds (button style)
            for (int i = 0; i < page.getSounds().size(); i++) {
                Sound s = page.getSounds().get(i);

                // Sounds only get an empty placeholder here, tinted green in debug mode. Auto
                // sounds are played from runAutoPlay through UISound.
                View placeholder = new View(activity);
                if (PlistProperties.showInteractiveElements()) {
                    placeholder.setBackgroundColor(Color.GREEN);
                    placeholder.setAlpha(0.5f);
                }

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
                lp.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
                placeholder.setLayoutParams(lp);
                addView(placeholder);
            }

            // webviewers
            for (int i = 0; i < page.getWebviewers().size(); i++) {
                Webviewer w = page.getWebviewers().get(i);
                // Web viewer coordinates are stored unscaled, so they are scaled here and rounded.
                // At scale 1.5, x = 101 gives 151.5, which rounds to 152.
                int x = (int) Math.round((w.getX() * ReaderApplication.scale));
                int y = (int) Math.round((w.getY() * ReaderApplication.scale));
                int width = (int) Math.round((w.getW() * ReaderApplication.scale));
                int height = (int) Math.round((w.getH() * ReaderApplication.scale));

                RelativeLayout.LayoutParams lp = activity.getRelativeParam(x, y, width, height, true);

                // The URL is matched for ".pdf" anywhere in it, query included, and a match gets
                // the PDF viewer instead of a web view.
                if (page.getWebviewers().get(i).getUrl().contains(".pdf")) {
                    TWXPdfViewer pdfViewer = new TWXPdfViewer(getContext());
                    String url = Uri.parse(TMFile.getPdfviewUrl(page.getWebviewers().get(i).getUrl())).getPath();

                    // If init fails, the error is printed and the viewer is still added, empty, at
                    // its place.
                    try {
                        pdfViewer.init(new PdfHandler(activity.properties, activity.getCurrentArticle().getName(), url), url, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    addView(pdfViewer, lp);
                } else {
                    UIWebview webview = new UIWebview(activity, w, this, activity.mCustomViewContainer);
                    addView(webview.getLayout(), lp);
                    // Each asset-based element reports its source to the activity with an
                    // "assetLoad" message as it is added.
                    ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getWebviewers().get(i).getUrl());
                }
            }

            // image sequences
            for (int i = 0; i < page.getImagessequences().size(); i++) {
                UIImageSequence imagesequence = new UIImageSequence(ReaderApplication.readeractivity, page.getImagessequences().get(i));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(page.getImagessequences().get(i).getScaledW(), page.getImagessequences().get(i).getScaledH());
                lp.setMargins(page.getImagessequences().get(i).getScaledX(), page.getImagessequences().get(i).getScaledY(), 0, 0);
                addView(imagesequence, lp);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getImagessequences().get(i).getBasepath());
            }

            // scrollables
            for (int i = 0; i < page.getScrollables().size(); i++) {
                final Scrollable scrollableModel = page.getScrollables().get(i);

                // The zoom view is used when zooming is enabled, or when the frame is under 95% of
                // the content on both axes. For example, a frame of 500 over content of 1000 gives
                // 0.5 on that axis.
                if (scrollableModel.isEnableZooming() || ((scrollableModel.getW() / scrollableModel.getContentW() < 0.95) && (scrollableModel.getH() / scrollableModel.getContentH() < 0.95))) {
                    ScrollableZoomView zoomableView = new ScrollableZoomView(activity, scrollableModel);
                    zoomableView.setTag("scrollable" + scrollableModel.getFile());
                    addView(zoomableView);
                } else {
                    // swipable horizontal
                    if ((scrollableModel.getContentW() - scrollableModel.getW()) > (scrollableModel.getContentH() - scrollableModel.getH())) {
                        final ScrollableHorizontalView scrollableScrollView = new ScrollableHorizontalView(activity, scrollableModel, scrollViewCurrentPage);
                        // The start offset is applied after the first layout pass, once the view
                        // has a size. The listener removes itself so later layouts do not jump
                        // back to this offset.
                        scrollableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The content offset is scaled like the frame, so a contentX of
                                // 200 at scale 1.5 scrolls to 300 px.
                                scrollableScrollView.scrollTo((int) (scrollableModel.getContentX() * ReaderApplication.scale), (int) (scrollableModel.getContentY() * ReaderApplication.scale));
                                try {
                                    scrollableScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });
                        scrollableScrollView.setTag("scrollable" + scrollableModel.getFile());
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scrollableModel.getScaledW(), scrollableModel.getScaledH());
                        lp.setMargins(scrollableModel.getScaledX(), scrollableModel.getScaledY(), 0, 0);
                        addView(scrollableScrollView, lp);
                    } else {
                        final ScrollableView scrollableScrollView = new ScrollableView(activity, scrollableModel);
                        scrollableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                scrollableScrollView.scrollTo((int) (scrollableModel.getContentX() * ReaderApplication.scale), (int) (scrollableModel.getContentY() * ReaderApplication.scale));
                                try {
                                    scrollableScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });
                        scrollableScrollView.setTag("scrollable" + scrollableModel.getFile());
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scrollableModel.getScaledW(), scrollableModel.getScaledH());
                        lp.setMargins(scrollableModel.getScaledX(), scrollableModel.getScaledY(), 0, 0);
                        addView(scrollableScrollView, lp);
                    }
                }
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getScrollables().get(i).getFile());
            }

            // multistates
            for (int i = 0; i < page.getMultistates().size(); i++) {

                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                // With a null root, the layout_ attributes of the inflated root are not applied.
                // That root must be a MultistateViewFlipper, or the cast throws
                // ClassCastException.
                View layout = layoutInflater.inflate(R.layout.multistate, null);

                final MultistateViewFlipper flipper = (MultistateViewFlipper) layout;
                flipper.attendMultistate(ReaderApplication.readeractivity, page.getMultistates().get(i), scrollViewCurrentPage, this);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getMultistates().get(i).getId() + "");
            }
            // buttons
            for (int i = 0; i < page.getButtons().size(); i++) {
                final TMButton buttonModel = page.getButtons().get(i);
                UIButton button = new UIButton(ReaderApplication.readeractivity, buttonModel);
                // Each listener captures its own final buttonModel, so each button runs its own
                // actions.
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button shows its other image, then its actions run through the
                        // activity, with 0 as the last argument.
                        ((UIButton) v).toggle();
                        activity.doActions(buttonModel, page, 0);
                    }
                });
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(buttonModel.getScaledW(), buttonModel.getScaledH());
                lp.setMargins(buttonModel.getScaledX(), buttonModel.getScaledY(), 0, 0);
                addView(button, lp);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", (page.getButtons().get(i)).getNormal());
            }

        }
    }


    /**
     * Starts the page's automatic content. Every autoplay movie is started. An auto sound plays
     * only if no autoplay movie was flagged and no earlier auto sound played. So a page with an
     * autoplay movie and two auto sounds plays no sound, and a page with only two auto sounds
     * plays just the first.
     */
    public void runAutoPlay(boolean delay) {

        boolean started = false;
        // movies
        for (int i = 0; i < page.getMovies().size(); i++) {
            Movie m = page.getMovies().get(i);
            if (m.isAutoplay()) {
                // The flag is set even when no view has the movie's tag, so that movie still
                // blocks auto sounds.
                started = true;
                MovieArea movie = findViewWithTag("movie" + m.getId());
                if (movie != null) {
                    movie.startMovie(delay);
                    ReaderApplication.readeractivity.sendMessageBack("assetLoad", m.getUrl());
                }
            }
        }

        // sounds
        for (int i = 0; i < page.getSounds().size(); i++) {
            if (page.getSounds().get(i).isAuto()) {
                if (!started) {
                    // The sound's delay from the model is truncated to an int, so 1.7 becomes 1.
                    // The delay argument of this method is used only for movies.
                    UISound.createAudio(ReaderApplication.readeractivity,
                            page.getSounds().get(i),
                            (int) page.getSounds().get(i).getDelay()
                    );
                    ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getSounds().get(i).getUrl());
                    started = true;
                }
            }
        }

        // scroller , multistates , imagesequences
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof ScrollableView) {
                ((ScrollableView) v).runAutoPlay();

            } else if (v instanceof ScrollableHorizontalView) {

                ((ScrollableHorizontalView) v).runAutoPlay();
            } else if (v instanceof ScrollableZoomView) {
                ((ScrollableZoomView) v).runAutoPlay();
            } else if (v instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper) v).runAutoPlay();
            } else if (v instanceof UIImageSequence) {
                ((UIImageSequence) v).imageSequenceView.runAutoPlay();
            }
        }
    }

    /**
     * Stops each child that can animate, and stops movie views too. Sounds started by runAutoPlay
     * are not touched here.
     */
    public void stopAutoPlay() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof ScrollableView) {
                ((ScrollableView) v).stopAutoPlay();

            } else if (v instanceof ScrollableHorizontalView) {

                ((ScrollableHorizontalView) v).stopAutoPlay();
            } else if (v instanceof ScrollableZoomView) {
                ((ScrollableZoomView) v).stopAutoPlay();
            } else if (v instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper) v).stopAutoPlay();
            } else if (v instanceof UIImageSequence) {
                ((UIImageSequence) v).imageSequenceView.stopAutoPlay();
            } else if (v instanceof MovieArea) {
                ((MovieArea) v).stopMovie();
            }
        }
    }

    /**
     * The movie id from the action is cast to int to build the tag, so 7.0 finds "movie7". START
     * and PLAY both start at once, with no delay. An unknown option, or no view with that tag,
     * does nothing.
     */
    public void checkForMovieActions(Action action) {
        MovieArea movie = findViewWithTag("movie" + (int) action.getMovie());
        if (movie != null) {
            if (action.getOption().equals(Movie.START) || action.getOption().equals(Movie.PLAY)) {
                movie.startMovie(false);
            } else if (action.getOption().equals(Movie.PAUSE)) {
                movie.pauseMovie();
            } else if (action.getOption().equals(Movie.STOP)) {
                movie.stopMovie();
            } else if (action.getOption().equals(Movie.RESUME)) {
                movie.resumeMovie();
            }
        }
    }

    /**
     * Stops the playing movie of all other movie views on the page.
     *
     * @param movieId the ID of the movie which must continue playing.
     */
    public void stopMovieBecauseSoundStarted(int movieId) {

        // Container children get the same id so they can stop the movies nested inside them.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            if (v != null) {
                if (v instanceof MovieArea) {
                    MovieArea mv = (MovieArea) v;
                    // Only the movie view whose tag matches the id keeps playing.
                    if (!mv.getTag().equals("movie" + movieId)) {
                        mv.stopMovie();
                    }
                } else if (v instanceof MultistateViewFlipper) {
                    ((MultistateViewFlipper) v).stopMovieBecauseSoundStarted(movieId);
                } else if (v instanceof ScrollableView) {
                    ((ScrollableView) v).stopMovieBecauseSoundStarted(movieId);
                } else if (v instanceof ScrollableHorizontalView) {
                    ((ScrollableHorizontalView) v).stopMovieBecauseSoundStarted(movieId);
                } else if (v instanceof ScrollableZoomView) {
                    ((ScrollableZoomView) v).stopMovieBecauseSoundStarted(movieId);
                }
            }
        }
    }


    //remove all subviews to free memory

    public void cleanUp() {
        TMLog.ed(getClass(), "cleanup ");
        // Each child is released by its own type before all views are removed. Branches are
        // checked in order, so a child that matches more than one type gets only the first
        // handling.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            if (v != null && !(v instanceof PageImageView)) {
                if (v instanceof MovieArea) {
                    ((MovieArea) v).stopMovie();
                } else if (v instanceof MultistateViewFlipper) {
                    ((MultistateViewFlipper) v).cleanUp();
                } else if (v instanceof UIImageSequence) {
                    ((UIImageSequence) v).imageSequenceView.cleanUp();
                } else if (v instanceof ScrollableView) {
                    ((ScrollableView) v).cleanUp();
                } else if (v instanceof ScrollableHorizontalView) {
                    ((ScrollableHorizontalView) v).cleanUp();
                } else if (v instanceof ScrollableZoomView) {
                    ((ScrollableZoomView) v).cleanUp();
                } else if (v instanceof ImageView) {
                    ((ImageView) v).setImageBitmap(null);
                } else if (v instanceof FrameLayout) {
                    // Web views are found only at one fixed nesting, FrameLayout, FrameLayout,
                    // LinearLayout, FrameLayout, then the UIWebview. A web view nested any other
                    // way is not unloaded before removal.
                    final FrameLayout base = (FrameLayout) v;
                    for (int j = 0; j < base.getChildCount(); j++) {
                        final View child = base.getChildAt(j);
                        if (child instanceof FrameLayout) {
                            final FrameLayout childFrame = (FrameLayout) child;
                            for (int k = 0; k < childFrame.getChildCount(); k++) {
                                final View grandchild = childFrame.getChildAt(k);
                                if (grandchild instanceof LinearLayout) {
                                    final LinearLayout webLayout = (LinearLayout) grandchild;
                                    for (int l = 0; l < webLayout.getChildCount(); l++) {
                                        final View webFrame = webLayout.getChildAt(l);
                                        if (webFrame instanceof FrameLayout) {
                                            final FrameLayout webFrameLayout = (FrameLayout) webFrame;
                                            for (int m = 0; m < webFrameLayout.getChildCount(); m++) {
                                                final View webView = webFrameLayout.getChildAt(m);
                                                if (webView instanceof UIWebview) {
                                                    ((UIWebview) webView).unloadWebview();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        // With the children gone and the flag cleared, the next render builds the whole layer
        // again.
        removeAllViews();
        contentLoaded = false;
    }
}
