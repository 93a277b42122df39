/*
 * Builds and drives the interactive layer laid over one page. render creates a view for each
 * movie, sound, webviewer, image sequence, scrollable and button in the Page, places it with
 * RelativeLayout margins and reports each asset to the reader activity as "assetLoad". Multistates
 * are inflated and handed this container, but render does not add them itself. runAutoPlay,
 * stopAutoPlay, stopMovieBecauseSoundStarted and cleanup walk the children by type and forward the
 * call to each kind of view, and movies are found again through the "movie" plus id tag set in
 * render. The contentLoaded flag makes render a one-time step until cleanup removes all children
 * and clears it, so render must come before the playback calls for them to reach anything.
 */
package com.allalin.singleissuelibrary.UIBase.longpage;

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

public class LongpageInteractiveContainer extends RelativeLayout {

    /**
     * Set on the first render and cleared only by cleanup; while it is true, render adds nothing,
     * so repeated render calls never duplicate views.
     */
    private boolean contentLoaded;
    private Page page;
    private TwixlReaderAndroidActivity activity;

    public LongpageInteractiveContainer(Context context, Page page){
        super(context);
        this.page = page;
        // The context must be a TwixlReaderAndroidActivity or this cast throws ClassCastException;
        // the activity supplies layout params, properties, the custom view container and action
        // handling.
        activity = (TwixlReaderAndroidActivity) context;
    }

    public void render(ScrollView pagescrollview) {
        TMLog.ed(getClass(),"render ");
        if(!contentLoaded) {
            // Movies
            contentLoaded = true;
            for (int j = 0; j < page.getMovies().size(); j++) {
                Movie movie = page.getMovies().get(j);
                MovieArea movieArea = new MovieArea(getContext(), movie, MovieArea.MovieLayoutType.VANILLA);
                // This tag is the only link back to the movie: runAutoPlay, checkForMovieActions
                // and stopMovieBecauseSoundStarted all look the view up by it, so movie id 12
                // becomes "movie12".
                movieArea.setTag("movie" + movie.getId());

                addView(movieArea);

                // A debug overlay: a half-transparent cyan rectangle of the movie's scaled size,
                // added inside the MovieArea rather than to this container; negative positions are
                // clamped, so an x of -20 gives a left margin of 0.
                if (PlistProperties.showInteractiveElements()) {
                    double movieXposition = movie.getScaledX();
                    double movieYposition = movie.getScaledY();
                    double movieWidth = movie.getScaledW();
                    double movieHeight = movie.getScaledH();
                    View interactiveIndicatorView = new View(activity);
                    interactiveIndicatorView.setBackgroundColor(Color.CYAN);
                    interactiveIndicatorView.setAlpha(0.5f);

                    RelativeLayout.LayoutParams interactiveIndicatorLayoutParams = new RelativeLayout.LayoutParams((int) movieWidth, (int) movieHeight);
                    interactiveIndicatorLayoutParams.setMargins(Math.max(0, (int) movieXposition), Math.max(0, (int) movieYposition), 0, 0);
                    interactiveIndicatorView.setLayoutParams(interactiveIndicatorLayoutParams);
                    movieArea.addView(interactiveIndicatorView);
                }
            }

            // Sounds
            for (int j = 0; j < page.getSounds().size(); j++) {
                final Sound s = page.getSounds().get(j);
                // Sounds get only a placeholder View with no listener here, tinted green only when
                // interactive elements are shown; automatic sounds are started from runAutoPlay
                // instead.
                View soundView = new View(activity);

                if (PlistProperties.showInteractiveElements()) {
                    soundView.setBackgroundColor(Color.GREEN);
                    soundView.setAlpha(0.5f);
                }

                RelativeLayout.LayoutParams soundParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
                int top = s.getScaledY();
                soundParams.setMargins(s.getScaledX(), top, 0, 0);
                soundView.setLayoutParams(soundParams);

                addView(soundView);

            }

            // Webviewers: PDFs or web content
            for (int j = 0; j < page.getWebviewers().size(); j++) {
                Webviewer currentWebviewer = page.getWebviewers().get(j);
                // Unlike the other element kinds, webviewer bounds are scaled here from raw
                // coordinates and then rounded: an x of 101 at scale 1.5 gives 151.5, which rounds
                // to 152.
                int xpos = (int) Math.round(currentWebviewer.getX() * ReaderApplication.scale);
                int ypos = (int) Math.round(currentWebviewer.getY() * ReaderApplication.scale);
                int width = (int) Math.round(currentWebviewer.getW() * ReaderApplication.scale);
                int height = (int) Math.round(currentWebviewer.getH() * ReaderApplication.scale);

                LayoutParams relPar = activity.getRelativeParam(xpos, ypos, width, height, false);

                // Any URL that contains ".pdf" anywhere, such as "a.pdf?page=2", takes the PDF
                // branch.
                if (page.getWebviewers().get(j).getUrl().contains(".pdf")) {
                    TWXPdfViewer pdfViewer = new TWXPdfViewer(getContext());
                    String currentUrl = Uri.parse(TMFile.getPdfviewUrl(page.getWebviewers().get(j).getUrl())).getPath();
                    // If init throws, the stack trace is printed and the viewer is still added
                    // with its layout params.
                    try {
                        pdfViewer.init(new PdfHandler(activity.properties, activity.getCurrentArticle().getName(), currentUrl), currentUrl, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    addView(pdfViewer, relPar);
                } else {
                    UIWebview uiWebview = new UIWebview(activity, currentWebviewer, this, activity.mCustomViewContainer);
                    // The view added is the UIWebview's layout and not the UIWebview itself;
                    // cleanup later searches nested layouts to reach the UIWebview and unload it.
                    addView(uiWebview.getLayout(), relPar);
                }

                // Sent after the view is added, once per webviewer, with its unmodified URL.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getWebviewers().get(j).getUrl());

            }

            // ImageSequences
            for (int j = 0; j < page.getImagessequences().size(); j++) {
                ImageSequence imageSequence = page.getImagessequences().get(j);
                UIImageSequence view = new UIImageSequence(ReaderApplication.readeractivity, imageSequence);

                // Image sequences use their own scaled width and height, and their scaled x and y
                // become the left and top margins.
                RelativeLayout.LayoutParams imageSequenceParams = new RelativeLayout.LayoutParams(page.getImagessequences().get(j).getScaledW(), page.getImagessequences().get(j).getScaledH());
                int top = page.getImagessequences().get(j).getScaledY();
                imageSequenceParams.setMargins(page.getImagessequences().get(j).getScaledX(), top, 0, 0);

                addView(view, imageSequenceParams);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getImagessequences().get(j).getBasepath());

            }

            // Scrollables
            for (int j = 0; j < page.getScrollables().size(); j++) {
                final Scrollable scroll = page.getScrollables().get(j);

                // A zoomable view is used when zooming is enabled, or when the frame is under 95%
                // of the content in both directions, for example 400 of 1000 wide and 300 of 800
                // high. Zoom views are added without layout params or an initial scroll.
                if (scroll.isEnableZooming() || (scroll.getW() / scroll.getContentW() < 0.95 && scroll.getH() / scroll.getContentH() < 0.95)) {

                    ScrollableZoomView scrollView = new ScrollableZoomView(activity, scroll);
                    scrollView.setTag("scrollable" + scroll.getFile());
                    addView(scrollView);

                } else {

                    // Otherwise the axis with more overflow wins. Content 2000 wide in a 500 frame
                    // (1500 extra) against 600 high in a 500 frame (100 extra) makes a horizontal
                    // view; a tie gives the vertical ScrollableView.
                    if (scroll.getContentW() - scroll.getW() > scroll.getContentH() - scroll.getH()) {
                        // Only the horizontal view is given the page scroll view.
                        final ScrollableHorizontalView scrollView = new ScrollableHorizontalView(activity, scroll, pagescrollview);
                        // Runs after the first layout pass, when a scroll can take effect, and
                        // moves to the content offset times the scale, truncated to an int. It
                        // then removes itself so that later layouts do not reset the position; a
                        // failure to remove it is only logged.
                        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                scrollView.scrollTo((int) (scroll.getContentX() * ReaderApplication.scale), (int) (scroll.getContentY() * ReaderApplication.scale));
                                try {
                                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });
                        scrollView.setTag("scrollable" + scroll.getFile());

                        RelativeLayout.LayoutParams scrollableParams = new RelativeLayout.LayoutParams(scroll.getScaledW(), scroll.getScaledH());
                        int top = scroll.getScaledY();
                        scrollableParams.setMargins(scroll.getScaledX(), top, 0, 0);

                        addView(scrollView, scrollableParams);
                    } else {
                        // The same one-time initial scroll as in the horizontal case, with the
                        // same truncated scaled offset.
                        final ScrollableView scrollView = new ScrollableView(activity, scroll);
                        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                scrollView.scrollTo((int) (scroll.getContentX() * ReaderApplication.scale), (int) (scroll.getContentY() * ReaderApplication.scale));
                                try {
                                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    TMLog.e(getClass(), e);
                                }
                            }
                        });
                        scrollView.setTag("scrollable" + scroll.getFile());

                        RelativeLayout.LayoutParams scrollableParams = new RelativeLayout.LayoutParams(scroll.getScaledW(), scroll.getScaledH());
                        int top = scroll.getScaledY();
                        scrollableParams.setMargins(scroll.getScaledX(), top, 0, 0);

                        addView(scrollView, scrollableParams);
                    }
                }

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getScrollables().get(j).getFile());

            }

            for (int j = 0; j < page.getMultistates().size(); j++) {
                // Inflated without a parent and not added here; attendMultistate receives this
                // container and the page scroll view. The asset id reported is the multistate's id
                // as text.
                MultistateViewFlipper mv = (MultistateViewFlipper) LayoutInflater.from(activity).inflate(R.layout.multistate, null);
                mv.attendMultistate(ReaderApplication.readeractivity, page.getMultistates().get(j), pagescrollview, this);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", "" + page.getMultistates().get(j).getId());
            }

            // Buttons
            for (int j = 0; j < page.getButtons().size(); j++) {
                final TMButton button = page.getButtons().get(j);

                UIButton uiButton = new UIButton(ReaderApplication.readeractivity, button);

                // Each click first toggles the button's visual state, then runs the TMButton's
                // actions for this page, always passing 0 as the last argument.
                uiButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((UIButton) view).toggle();
                        activity.doActions(button, page, 0);
                    }
                });
                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(button.getScaledW(), button.getScaledH());
                int top = button.getScaledY();
                buttonParams.setMargins(button.getScaledX(), top, 0, 0);

                addView(uiButton, buttonParams);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", button.getNormal());

            }

        }
    }

    /**
     * vanillaMode is passed only to autoplay movies; nested scrollables, multistates and image
     * sequences start their own autoplay whatever its value.
     */
    public void runAutoPlay(boolean vanillaMode) {
        // This becomes true once a movie or sound has started. Any autoplay movie therefore blocks
        // every automatic sound, and at most one automatic sound is created: with two of them and
        // no autoplay movie, only the first in list order plays.
        boolean noAudioStarted = false;
        for (int j = 0; j < page.getMovies().size(); j++) {
            Movie movie = page.getMovies().get(j);
            if (movie.isAutoplay()) {
                ((MovieArea) findViewWithTag("movie" + movie.getId())).startMovie(vanillaMode);
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", movie.getUrl());
                noAudioStarted = true;
            }
        }

        for (int j = 0; j < page.getSounds().size(); j++) {
            if (page.getSounds().get(j).isAuto() && !noAudioStarted) {
                // The delay is truncated to an int before it is passed, so 1.9 becomes 1.
                UISound.createAudio(ReaderApplication.readeractivity, page.getSounds().get(j), (int) page.getSounds().get(j).getDelay());
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getSounds().get(j).getUrl());
                noAudioStarted = true;
            }
        }

        // Only direct children are visited, and each container type forwards autoplay to its own
        // content; image sequences are reached through their imageSequenceView field.
        for (int j = 0; j < getChildCount(); j++) {
            View viewAtPosition = getChildAt(j);
            if (viewAtPosition instanceof ScrollableView) {
                ((ScrollableView) viewAtPosition).runAutoPlay();
            } else if (viewAtPosition instanceof ScrollableHorizontalView) {
                ((ScrollableHorizontalView) viewAtPosition).runAutoPlay();
            } else if (viewAtPosition instanceof ScrollableZoomView) {
                ((ScrollableZoomView) viewAtPosition).runAutoPlay();
            } else if (viewAtPosition instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper) viewAtPosition).runAutoPlay();
            } else if (viewAtPosition instanceof UIImageSequence) {
                ((UIImageSequence) viewAtPosition).imageSequenceView.runAutoPlay();
            }
        }
    }

    /**
     * action.getMovie() is cast to int to match tags built from Movie.getId(). START and PLAY both
     * start the movie. Unknown options and movies not on this page are ignored.
     */
    public void checkForMovieActions(Action action) {
        // findViewWithTag searches the whole subtree, so a movie nested inside another container
        // on this page can also match.
        MovieArea movieArea = findViewWithTag("movie" + (int) action.getMovie());
        if(movieArea != null) {
            if (action.getOption().equals(Movie.START) || action.getOption().equals(Movie.PLAY)) {
                movieArea.startMovie(false);
            } else if (action.getOption().equals(Movie.PAUSE)) {
                movieArea.pauseMovie();
            } else if (action.getOption().equals(Movie.STOP)) {
                movieArea.stopMovie();
            } else if (action.getOption().equals(Movie.RESUME)) {
                movieArea.resumeMovie();
            }
        }
    }

    /**
     * Takes the id of the movie that should keep playing. Every other direct MovieArea child is
     * stopped, so id 7 keeps only the view tagged "movie7", and nested containers get the same id
     * to apply the rule themselves.
     */
    public void stopMovieBecauseSoundStarted(int movieId) {
        for(int j = 0; j < getChildCount(); j++) {
            View viewAtPosition = getChildAt(j);
            if(viewAtPosition != null){
                if(viewAtPosition instanceof MovieArea) {
                    MovieArea movieArea = (MovieArea) viewAtPosition;
                    if(!movieArea.getTag().equals("movie" + movieId)) {
                        movieArea.stopMovie();
                    }
                } else if(viewAtPosition instanceof MultistateViewFlipper) {
                    ((MultistateViewFlipper) viewAtPosition).stopMovieBecauseSoundStarted(movieId);
                } else if(viewAtPosition instanceof ScrollableView) {
                    ((ScrollableView) viewAtPosition).stopMovieBecauseSoundStarted(movieId);
                } else if(viewAtPosition instanceof ScrollableHorizontalView) {
                    ((ScrollableHorizontalView) viewAtPosition).stopMovieBecauseSoundStarted(movieId);
                } else if(viewAtPosition instanceof ScrollableZoomView) {
                    ((ScrollableZoomView) viewAtPosition).stopMovieBecauseSoundStarted(movieId);
                }
            }
        }
    }

    /**
     * Stops direct children only; the placeholder sound views have nothing to stop, so sounds
     * started by runAutoPlay are not stopped here.
     */
    public void stopAutoPlay() {
        for(int j = 0; j < getChildCount(); j++) {
            View viewAtPosition = getChildAt(j);
            if(viewAtPosition instanceof ScrollableView) {
                ((ScrollableView) viewAtPosition).stopAutoPlay();
            } else if(viewAtPosition instanceof ScrollableHorizontalView) {
                ((ScrollableHorizontalView) viewAtPosition).stopAutoPlay();
            } else if(viewAtPosition instanceof ScrollableZoomView) {
                ((ScrollableZoomView) viewAtPosition).stopAutoPlay();
            } else if(viewAtPosition instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper) viewAtPosition).stopAutoPlay();
            } else if(viewAtPosition instanceof MovieArea) {
                ((MovieArea) viewAtPosition).stopMovie();
            } else if (viewAtPosition instanceof UIImageSequence) {
                ((UIImageSequence) viewAtPosition).imageSequenceView.stopAutoPlay();
            }
        }
    }

    /**
     * Releases the children's resources and returns the container to its unrendered state, so that
     * the next render call rebuilds everything.
     */
    public void cleanup() {
        TMLog.ed(getClass(),"cleanUp");
        for(int j = 0; j < getChildCount(); j++) {

            View viewAtPosition = getChildAt(j);
            // Branch order matters: a child that matches an earlier type never reaches the later
            // branches, including the FrameLayout walk.
            if (viewAtPosition instanceof MovieArea) {
                ((MovieArea) viewAtPosition).stopMovie();
            } else if (viewAtPosition instanceof ScrollableView) {
                ((ScrollableView) viewAtPosition).cleanUp();
            } else if (viewAtPosition instanceof ScrollableHorizontalView) {
                ((ScrollableHorizontalView) viewAtPosition).cleanUp();
            } else if (viewAtPosition instanceof ScrollableZoomView) {
                ((ScrollableZoomView) viewAtPosition).cleanUp();
            } else if (viewAtPosition instanceof ImageView) {
                ((ImageView) viewAtPosition).setImageBitmap(null);
            } else if (viewAtPosition instanceof MultistateViewFlipper) {
                ((MultistateViewFlipper) viewAtPosition).cleanUp();
            } else if (viewAtPosition instanceof UIImageSequence) {
                ((UIImageSequence) viewAtPosition).imageSequenceView.cleanUp();
            } else if (viewAtPosition instanceof FrameLayout) {
                // Webviews are found only at one fixed nesting: FrameLayout, FrameLayout,
                // LinearLayout, FrameLayout, then the UIWebview. One placed at any other depth is
                // removed without being unloaded.
                FrameLayout frameLayout0 = (FrameLayout) viewAtPosition;
                for (int k = 0; k < frameLayout0.getChildCount(); k++) {
                    View viewAtPosition2 = frameLayout0.getChildAt(k);
                    if (viewAtPosition2 instanceof FrameLayout) {
                        FrameLayout frameLayout1 = (FrameLayout) viewAtPosition2;
                        for (int l = 0; l < frameLayout1.getChildCount(); l++) {
                            View viewAtPosition3 = frameLayout1.getChildAt(l);
                            if (viewAtPosition3 instanceof LinearLayout) {
                                LinearLayout linearLayout = (LinearLayout) viewAtPosition3;
                                for (int m = 0; m < linearLayout.getChildCount(); m++) {
                                    View viewAtPosition4 = linearLayout.getChildAt(m);
                                    if (viewAtPosition4 instanceof FrameLayout) {
                                        FrameLayout frameLayout2 = (FrameLayout) viewAtPosition4;
                                        for (int n = 0; n < frameLayout2.getChildCount(); n++) {
                                            View viewAtPosition5 = frameLayout2.getChildAt(n);
                                            if (viewAtPosition5 instanceof UIWebview) {
                                                ((UIWebview) viewAtPosition5).unloadWebview();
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
        // Views are removed after the loop so that the indexes stay valid while the children are
        // walked; clearing contentLoaded then lets render run again.
        removeAllViews();
        contentLoaded = false;

    }

}
