/*
 * Shows a multistate, an ordered list of slide images, inside a page container and moves between
 * its states by swipe, autoplay timer, action or double-tap fullscreen. Three ImageView children
 * are used in rotation: each step loads the target slide into the next view with a background load
 * task, which is handed this flipper and an action string, and postExecute branches on that same
 * string to animate, unlock moves and re-arm autoplay. Shared state lives in view tags (current
 * slide index, which of the three views is shown, fullscreen flag, the multistate and the
 * activity) and in the moveAllowed gate, which blocks a new step until the previous load is
 * handled. Each view has its own interactive box holding the movies, web or PDF viewers and
 * buttons of the slide it shows; that box is emptied before each step and rebuilt when the new
 * slide is up. attendMultistate must run first, since every other method reads the fields and tags
 * it sets.
 */
package com.allalin.singleissuelibrary.UIBase.multistate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.pdflibrary.view.TWXPdfViewer;
import com.allalin.singleissuelibrary.Analytics;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.CloseableUIView;
import com.allalin.singleissuelibrary.UIBase.TWXViewHelper;
import com.allalin.singleissuelibrary.UIBase.UIButton;
import com.allalin.singleissuelibrary.UIBase.UISound;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageScrollview;
import com.allalin.singleissuelibrary.UIBase.movie.MovieArea;
import com.allalin.singleissuelibrary.UIBase.webview.UIWebview;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.bitmap.DrawableLoadImageMultistateWorkerTask;
import com.allalin.singleissuelibrary.bitmap.DrawableLoadPdfToImageMultistateWorkerTask;
import com.allalin.singleissuelibrary.core.PageInteractiveContent;
import com.allalin.singleissuelibrary.core.ProgressHUD;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Action;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Multistate;
import com.allalin.singleissuelibrary.model.Sound;
import com.allalin.singleissuelibrary.model.State;
import com.allalin.singleissuelibrary.model.TMButton;
import com.allalin.singleissuelibrary.model.Webviewer;
import com.allalin.singleissuelibrary.pdf.PdfHandler;

import java.util.Locale;

/**
 * Expects ImageView children with ids zero, one and two and interactive boxes llzerointeractive,
 * lloneinteractive and lltwointeractive; the currentview tag values 0, 1 and 2 map to them in that
 * order throughout.
 */
public class MultistateViewFlipper extends ViewFlipper {

	/**
	 * Copied from the multistate's user-interaction flag when attached; onFling changes slides
	 * only while it is true.
	 */
	private boolean swipeAllowed;
	private Multistate ms;
	private RelativeLayout interactiveContainer;
	/**
	 * scrollView is the page scroll view passed to attendMultistate; scrollview is fetched again
	 * from the activity for the current article.
	 */
	private ScrollView scrollView, scrollview;
	private TwixlReaderAndroidActivity activity;
	/**
	 * Set to this in attendMultistate; the gesture listener reaches the flipper through it,
	 * because this inside the listener is the listener.
	 */
	private MultistateViewFlipper vf;
	/**
	 * Touch-down coordinates, kept from ACTION_DOWN to ACTION_MOVE to tell a horizontal drag from
	 * a vertical one.
	 */
	private float mx;
	private float my;
	/**
	 * Gate for every slide change: next, previous and goto return at once while it is false and
	 * clear it themselves, so a second step cannot start until postExecute or runAutoPlay sets it
	 * again.
	 */
	private boolean moveAllowed;
	/**
	 * Main-thread handler for the autoplay runnable and the delayed rebuild after a transition;
	 * removeCallbacks(runnable) on it cancels a pending autoplay step.
	 */
	private Handler refresh = new Handler();
	private Runnable runnable;
	/**
	 * Screen size read once when the view is created; the fullscreen layout in onDoubleTap uses
	 * these, while the rest of the code reads ReaderApplication directly.
	 */
	private int width = (int) ReaderApplication.width, height = (int) ReaderApplication.height;
	/**
	 * Height in pixels of the dot indicator bar, 36 dp, set in attendMultistate.
	 */
	private int indicatorBarHeight;
	/**
	 * Four times the platform's scaled touch slop, set in attendMultistate.
	 */
	private int mTouchSlop;
	private float startTouchY;
	/**
	 * Close views get this prefix plus the multistate id as their tag so goToNormalModeMultistate
	 * can find them in the box.
	 */
	public static String CLOSE_BUTTON_TAG_PREFIX = "multistateCloseButton";
	/**
	 * Set once the current drag has been checked in onTouchEvent and reset on up or cancel, so
	 * each gesture is checked only once.
	 */
	private boolean horizontalTouchCalled = false;

	/**
	 * Set by the first runAutoPlay call so nested autoplay starts once until stopAutoPlay clears
	 * it; postExecute("start") also reads it to resume autoplay that was asked for before the
	 * first slide loaded.
	 */
	private boolean autoplayTriggered;
	/**
	 * Becomes true when the first slide's load reports "start"; runAutoPlay schedules nothing
	 * before that.
	 */
	private boolean preloadingFinished;

	/**
	 * Both touch paths feed every event into this detector, which reports taps, double taps and
	 * flings to mListener.
	 */
	private GestureDetector mDetector;

	public MultistateViewFlipper(Context context) {
		super(context);

		// mListener is a field initializer, and field initializers run before the constructor
		// body, so it is already built here.
		mDetector = new GestureDetector(context, mListener);

	}

	public MultistateViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDetector = new GestureDetector(context, mListener);
	}

	/**
	 * Binds the flipper to a multistate and places it in box. Order matters: fields and tags are
	 * set first, the first slide's load starts, the flipper and optional indicator are added to
	 * box, nested content is built for the shown view (which needs the multistate tag set above),
	 * and only then is the autoplay runnable created, so runAutoPlay must not be called before
	 * this returns.
	 */
	public void attendMultistate(TwixlReaderAndroidActivity activity, final Multistate ms, ScrollView pageScrollView, RelativeLayout box) {
		TMLog.ed(MultistateViewFlipper.class, "attendMultistate " + ms.getId());

		this.ms = ms;
		this.interactiveContainer = box;
		this.scrollView = pageScrollView;
		this.activity = activity;
		vf = this;
		// 36 dp in pixels; a screen density of 2 gives 72 px.
		indicatorBarHeight = (int) (36 * ReaderApplication.screenDensity);
		scrollview = activity.getScrollView(ReaderApplication.currentArticle);
		final ViewConfiguration vc = ViewConfiguration.get(activity);
		mTouchSlop = vc.getScaledTouchSlop() * 4;
		this.setId(ms.getId());

		if (PlistProperties.showInteractiveElements()) {
			this.setBackgroundColor(Color.argb(125, 255, 255, 0));
		}

		swipeAllowed = ms.isUserInteractionAllowed();
		moveAllowed = false;
		autoplayTriggered = false;
		preloadingFinished = false;
		this.setTag(R.id.multistateactivity, activity);

		// The initial slide is matched by name ignoring case; the loop does not stop at the first
		// hit, so if two states share the name the later index wins, and no match keeps slide 0.
		// Example: states A, B, C with initial slide "b" start at index 1.
		int startSlide = 0;
		for (int i = 0; i < ms.getStates().size(); i++) {
			final State state = ms.getStates().get(i);
			String startWithSlide = ms.getInitialSlide();
			if (state.getName().equalsIgnoreCase(startWithSlide)) {
				startSlide = i;
			}
		}
		setTag(R.id.currentslide, startSlide);

		ImageView one = findViewById(R.id.zero);
		ImageView two = findViewById(R.id.one);
		ImageView three = findViewById(R.id.two);

		// Position is rounded up and clamped at zero while size is rounded to nearest. Example:
		// scale 1.5 and x 10.3 give 15.45, so x is 16; a negative x becomes 0.
		int x = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getX()));
		int y = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getY()));
		int w = (int) Math.round(ReaderApplication.scale * ms.getW());
		int h = (int) Math.round(ReaderApplication.scale * ms.getH());

		// The tag was just set to startSlide, so this is the initial state.
		final State state = ms.getStates().get((Integer) getTag(R.id.currentslide));

		// Slide 0 loads into the first view and any other start slide into the second, with
		// currentview set to match so later steps rotate from the right view.
		if (startSlide == 0) {

			// PDF slides are rendered at the scaled multistate size, other images decode at the
			// unscaled size; the "start" action makes postExecute mark preloading finished and
			// unlock moves.
			if (state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(one, 0, ms.getScaledW(), ms.getScaledH(), true, this,
						"start").execute(state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(one, 0, ms.getW(), ms.getH(), true, this, "start")
						.execute(state.getFile());
			}

			// The view tag holds the loaded path; nested-content lookups find the slide again by
			// comparing it with each state's file or full path.
			one.setTag(state.getFile());
			setTag(R.id.currentview, 0);
			setDisplayedChild(0);
		} else {
			if (state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(two, 0, ms.getScaledW(), ms.getScaledH(), true, this,
						"start").execute(state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(two, 0, ms.getW(), ms.getH(), true, this, "start")
						.execute(state.getFile());
			}
			two.setTag(state.getFile());
			setDisplayedChild(1);
			setTag(R.id.currentview, 1);
		}

		// All three views share one params object sized to the scaled multistate.
		RelativeLayout.LayoutParams slideParams = new RelativeLayout.LayoutParams(w, h);

		one.setLayoutParams(slideParams);
		two.setLayoutParams(slideParams);
		three.setLayoutParams(slideParams);

		setTag(R.id.multistatefullscreen, false);

		// A container tagged "default" gets fullscreen-style params from the activity; any other
		// tag does not.
		boolean setFullscreen = box.getTag().equals("default") ? true : false;

		RelativeLayout.LayoutParams params = activity.getRelativeParam(x, y, w, h, setFullscreen);
		setTag(R.id.multistate, ms);
		setLayoutParams(params);
		box.addView(this);

		// The indicator is a sibling of the flipper in box, not a child, so it stays over
		// whichever slide is shown.
		if (ms.isShowScrollViewIndicator()) {
			RelativeLayout indicatorBox = new RelativeLayout(activity);
			box.addView(indicatorBox, showMultistateIndicatorBar(activity, (int) ReaderApplication.height, startSlide,
					indicatorBox, setFullscreen));
		}

		checkForNestedContent();

		// Autoplay step: a forced next with swipe true, so autoplay steps are not sent to
		// analytics.
		runnable = new Runnable() {
			public void run() {
				nextMultistateState(null, true, true, true);
			}
		};
	}

	/**
	 * Starts or arms autoplay. While the first slide is still loading it only records
	 * autoplayTriggered, and postExecute("start") calls back here; once loaded, a step is
	 * scheduled only when autoplay is on and no step is in progress, waiting delay plus interval.
	 */
	public void runAutoPlay() {
		if (!autoplayTriggered) {
			runNestedAutoplay();
		}

		autoplayTriggered = true;

		if (ms.isAutoPlay() && moveAllowed && preloadingFinished) {
			refresh.postDelayed(runnable, ms.getDelay() + ms.getInterval());
		} else if (preloadingFinished) {
			moveAllowed = true;
		}
	}

	/**
	 * Clearing autoplayTriggered lets the next runAutoPlay start nested autoplay again; moves stay
	 * blocked until a later load or runAutoPlay unlocks them.
	 */
	public void stopAutoPlay() {
		moveAllowed = false;
		autoplayTriggered = false;
		refresh.removeCallbacks(runnable);
	}

	/**
	 * Fills indicator with one oval per state, the one at slide in the active color, and returns
	 * params that place the bar over the bottom edge of the multistate at its scaled width.
	 */
	private RelativeLayout.LayoutParams showMultistateIndicatorBar(TwixlReaderAndroidActivity activity,
			int screenHeight, int slide, RelativeLayout indicator, boolean setFullscreen) {
		TMLog.ed(MultistateViewFlipper.class, "showMultistateIndicatorBar");

		double opacity = ms.getScrollViewIndicatorOpacity();
		String activeColor = ms.getScrollViewIndicatorActiveColor();
		String inactiveColor = ms.getScrollViewIndicatorInactiveColor();
		String backgroundColor = ms.getScrollViewIndicatorBackgroundColor();
		// Dots are 7 dp, spaced by twice their width and centred vertically. Example at density 2:
		// dots 14 px, bar 72 px, top margin 36 − 7 = 29, dot i at left margin 28·i.
		int dotWidth = (int) (7 * ReaderApplication.screenDensity);

		indicator.setBackgroundColor(Util.getColorFromStringWithOpacity(backgroundColor, opacity));
		indicator.setGravity(Gravity.CENTER_HORIZONTAL);
		// moveMultistateIndicator and the fullscreen code find the bar by this tag.
		indicator.setTag("multistate" + this.getId());

		int x = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getX()));
		int y = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getY()));
		int w = (int) Math.round(ReaderApplication.scale * ms.getW());
		int h = (int) Math.round(ReaderApplication.scale * ms.getH());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, indicatorBarHeight);

		// Top margin y + h − bar height lines the bar's bottom up with the multistate's bottom.
		params.setMargins(x, y + h - indicatorBarHeight, 0, 0);

		for (int i = 0; i < ms.getStates().size(); i++) {
			ImageView iv = new ImageView(activity);
			iv.setLayerType(View.LAYER_TYPE_NONE, null);

			ShapeDrawable drawable = new ShapeDrawable(new OvalShape());

			if (i == slide) {
				drawable.getPaint().setColor(Util.getColorFromStringWithOpacity(activeColor, 1.0));
			} else {
				drawable.getPaint().setColor(Util.getColorFromStringWithOpacity(inactiveColor, 1.0));
			}
			drawable.setIntrinsicHeight(dotWidth);
			drawable.setIntrinsicWidth(dotWidth);

			iv.setImageDrawable(drawable);

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(dotWidth, dotWidth);
			p.setMargins(i * dotWidth * 2, indicatorBarHeight / 2 - dotWidth / 2, 5, 5);
			indicator.addView(iv, p);
		}

		return params;
	}

	/**
	 * Builds the in animation (inOrOut true) or the out animation for a transition style, matched
	 * ignoring case; "none" and unknown styles give a still alpha animation. goTop reverses the
	 * direction and is used for previous steps. The slide distance is the screen width in
	 * fullscreen, else the scaled multistate width.
	 */
	public Animation getAnimation(String type, boolean inOrOut, boolean goTop, boolean setFullscreen) {
		TMLog.ed(MultistateViewFlipper.class, "getAnimation");

		int width;

		if (setFullscreen) {
			width = (int) ReaderApplication.width;
		} else {
			width = (int) (ReaderApplication.scale * ms.getW());
		}

		Animation animation = null;
		if (type.toLowerCase(Locale.ENGLISH).equals("crossfade")) {
			if (inOrOut) {
				animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setInterpolator(new AccelerateInterpolator());
			} else {
				animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setInterpolator(new AccelerateInterpolator());
			}
		} else if (type.toLowerCase(Locale.ENGLISH).equals("curl")) {
			// "curl" reuses the flip animation, but the duration block below sees "curl", not
			// "flip", and sets the full duration. Example with 800 ms: flip in has offset 400 and
			// duration 400; curl in has offset 400 and duration 800.
			animation = getAnimation("flip", inOrOut, goTop, setFullscreen);

		} else if (type.toLowerCase(Locale.ENGLISH).equals("flip")) {
			if (inOrOut) {
				// Scales horizontally around the pixel pivot x = width/2, so the old slide narrows
				// away and the new one widens in; the in half starts after half the duration so it
				// follows the out half.
				animation = new ScaleAnimation(0f, 1f, 1f, 1f, width / 2, 1f);
				animation.setStartOffset((int) (ms.getTransitionDuration() / 2));
			} else {
				animation = new ScaleAnimation(1f, 0f, 1f, 1f, width / 2, 1f);
			}
		} else if (type.toLowerCase(Locale.ENGLISH).equals("push")) {
			// Forward steps pass goTop false, so the new slide enters from the right and the old
			// one leaves to the left; previous steps reverse both.
			if (inOrOut) {
				if (goTop) {
					animation = new TranslateAnimation(-width, 0, 0, 0);
				} else {
					animation = new TranslateAnimation(width, 0, 0, 0);
				}
			} else {
				if (goTop) {
					animation = new TranslateAnimation(0, width, 0, 0);
				} else {
					animation = new TranslateAnimation(0, -width, 0, 0);
				}
			}
		} else if (type.toLowerCase(Locale.ENGLISH).equals("none")) {
			animation = new AlphaAnimation(1f, 1f);
		} else {
			animation = new AlphaAnimation(1f, 1f);
		}

		// Flip halves the duration, crossfade in halves it, none gets 0, everything else the full
		// value; a negative transition duration gives 0. Example with 600 ms crossfade: in 300,
		// out 600.
		if (ms.getTransitionDuration() >= 0) {
			if (type.toLowerCase(Locale.ENGLISH).equals("flip")) {
				animation.setDuration((int) (ms.getTransitionDuration() / 2));
			} else {
				animation.setDuration((int) ms.getTransitionDuration());
			}
			if (type.toLowerCase(Locale.ENGLISH).equals("crossfade") && inOrOut) {
				animation.setDuration((int) (ms.getTransitionDuration() / 2));
			}
			if (type.toLowerCase(Locale.ENGLISH).equals("none")) {
				animation.setDuration(0);
			}
		} else {
			animation.setDuration(0);
		}

		return animation;
	}

	/**
	 * Handles the action string that was given to a load task. "start" marks preloading done,
	 * unlocks moves and resumes autoplay asked for earlier; next, goto and previous install
	 * animations and flip to the neighbouring child whose image was just loaded; any other action,
	 * such as the fullscreen toggles, runs only the shared tail that unlocks moves, closes the
	 * loading HUD and re-arms autoplay.
	 */
	public void postExecute(String action) {
		TMLog.ed(MultistateViewFlipper.class, "postExecute");

		if (action.equals("start")) {
			preloadingFinished = true;
			moveAllowed = true;
			if (autoplayTriggered) {
				runAutoPlay();
			}
		} else {
			// Next and goto both load into the following view in the rotation, so both advance
			// with showNext.
			if (action.equals("next") || action.equals("goto")) {
				setInAnimation(this.getAnimation(ms.getTransitionStyle(), true, false,
						(Boolean) getTag(R.id.multistatefullscreen)));
				setOutAnimation(this.getAnimation(ms.getTransitionStyle(), false, false,
						(Boolean) getTag(R.id.multistatefullscreen)));
				showNext();
				// Animated transitions rebuild nested content after the animation via
				// disableViewflipperOnAnimation; with no animation it is rebuilt and started at
				// once.
				if (!ms.getTransitionStyle().equals("none")) {
					disableViewflipperOnAnimation();
				} else {
					checkForNestedContent();
					runNestedAutoplay();
				}

				if (ms.isShowScrollViewIndicator()) {
					moveMultistateIndicator((Integer) getTag(R.id.currentslide));
				}
			} else if (action.equals("previous")) {
				// Previous loads into the preceding view in the rotation, so it steps back with
				// showPrevious and reversed animations.
				setInAnimation(this.getAnimation(ms.getTransitionStyle(), true, true,
						(Boolean) getTag(R.id.multistatefullscreen)));
				setOutAnimation(this.getAnimation(ms.getTransitionStyle(), false, true,
						(Boolean) getTag(R.id.multistatefullscreen)));
				showPrevious();
				if (!ms.getTransitionStyle().equals("none")) {
					disableViewflipperOnAnimation();
				} else {
					checkForNestedContent();
					runNestedAutoplay();
				}

				if (ms.isShowScrollViewIndicator()) {
					moveMultistateIndicator((Integer) getTag(R.id.currentslide));
				}
			}

			moveAllowed = true;
			// Closes the loading HUD that onDoubleTap shows while a fullscreen image loads.
			ProgressHUD.dismiss();
			// Autoplay stops re-arming on the last slide when looping is off. Example: with 4
			// states, no loop and currentslide 3, nothing is posted. A step still pending, as
			// after a swipe, gives way to this one.
			refresh.removeCallbacks(runnable);
			if (ms.isAutoPlay() && !(Integer.parseInt(getTag(R.id.currentslide).toString()) == ms.getStates().size() - 1 && !ms.isLoop())) {
				refresh.postDelayed(runnable, (long) (ms.getInterval() + ms.getTransitionDuration()));
			}
		}
	}

	/**
	 * Stops the movies of the slide in the current view and empties that view's box. Navigation
	 * calls it before changing currentview, so it clears the outgoing slide; called after, it
	 * would clear the incoming box instead.
	 */
	private void clearNestedInteractivities() {
		TMLog.ed(MultistateViewFlipper.class, "clearNestedInteractivities");

		int currentview = (Integer) getTag(R.id.currentview);
		RelativeLayout interBox;
		String mstag;
		if (currentview == 0) {
			interBox = findViewById(R.id.llzerointeractive);
			ImageView slideview = findViewById(R.id.zero);
			mstag = (String) slideview.getTag();
		} else if (currentview == 1) {
			interBox = findViewById(R.id.lloneinteractive);
			ImageView slideview = findViewById(R.id.one);
			mstag = (String) slideview.getTag();
		} else {
			interBox = findViewById(R.id.lltwointeractive);
			ImageView slideview = findViewById(R.id.two);
			mstag = (String) slideview.getTag();
		}
		int count = ms.getStates().size();
		for (int i = 0; i < count; i++) {
			final State state = ms.getStates().get(i);
			// Matching either path works whether the view holds the normal or the fullscreen
			// image.
			if (state.getFile().equals(mstag) || state.getFull().equals(mstag)) {
				for (int j = 0; j < state.getMovies().size(); j++) {
					MovieArea movieArea = interBox.findViewWithTag("movie" + state.getMovies().get(j).getId());
					if (movieArea != null) {
						movieArea.stopMovie();
					}
				}
			}
		}
		// Runs whether or not a state matched, so web viewers and buttons are removed too.
		interBox.removeAllViews();
	}

	/**
	 * Adds the nested content of the matching state to the current view's box: movie areas, PDF or
	 * web viewers and buttons, each at its scaled position inside the multistate. Reads the
	 * activity and multistate from tags and returns early if the multistate tag is unset. It does
	 * not empty the box, so callers clear it first to avoid duplicates.
	 */
	public void checkForNestedContent() {
		TMLog.ed(MultistateViewFlipper.class, "checkForNestedContent");

		int currentview = (Integer) getTag(R.id.currentview);
		TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) getTag(R.id.multistateactivity);
		Multistate ms = (Multistate) this.getTag(R.id.multistate);
		String mstag;

		// Mapping here is 0 to zero, 2 to two and any other value to one.
		if (currentview == 0) {
			ImageView slideview = findViewById(R.id.zero);
			mstag = (String) slideview.getTag();
		} else if (currentview == 2) {
			ImageView slideview = findViewById(R.id.two);
			mstag = (String) slideview.getTag();
		} else {
			ImageView slideview = findViewById(R.id.one);
			mstag = (String) slideview.getTag();
		}

		if (ms == null) {
			return;
		}

		int count = ms.getStates().size();
		for (int i = 0; i < count; i++) {
			final State state = ms.getStates().get(i);

			if (state.getFile().equals(mstag) || state.getFull().equals(mstag)) {

				RelativeLayout interBox;

				if (currentview == 0) {
					interBox = findViewById(R.id.llzerointeractive);
				} else if (currentview == 1) {
					interBox = findViewById(R.id.lloneinteractive);
				} else {
					interBox = findViewById(R.id.lltwointeractive);
				}

				for (int j = 0; j < state.getMovies().size(); j++) {
					Movie movie = state.getMovies().get(j);
					MovieArea movieArea = new MovieArea(this.getContext(), movie, MovieArea.MovieLayoutType.MULTISTATE);
					// The tag "movie" + id is how clearNestedInteractivities, runNestedAutoplay,
					// tapCheck and stopMovieBecauseSoundStarted find this area again.
					movieArea.setTag("movie" + movie.getId());
					interBox.addView(movieArea);
				}

				for (int j = 0; j < state.getWebviewers().size(); j++) {
					Webviewer webviewer = state.getWebviewers().get(j);
					// Rounded scaled coordinates; scale 1.5 with x 33 gives 49.5, so 50.
					int x = (int) Math.round(ReaderApplication.scale * webviewer.getX());
					int y = (int) Math.round(ReaderApplication.scale * webviewer.getY());
					int w = (int) Math.round(ReaderApplication.scale * webviewer.getW());
					int h = (int) Math.round(ReaderApplication.scale * webviewer.getH());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
					params.setMargins(x, y, 0, 0);

					// PDF viewers and other web viewers go into the overlay box at their scaled
					// position.
					if (state.getWebviewers().get(j).getUrl().contains(".pdf")) {
						TWXPdfViewer pdfView = new TWXPdfViewer(getContext());
						Uri pdfURL = Uri.parse(TMFile.getPdfviewUrl(state.getWebviewers().get(j).getUrl()));
						String pdfPath = pdfURL.getPath();

						// An init failure is only printed; the viewer is still added to the box.
						try {
							pdfView.init(new PdfHandler(activity.properties, activity.getCurrentArticle().getName(), pdfPath), pdfPath,
									"");
						} catch (Exception e) {
							e.printStackTrace();
						}

						interBox.addView(pdfView, params);

					} else {

						interBox.addView(
								new UIWebview(activity, state.getWebviewers().get(j), interBox,
										activity.mCustomViewContainer).getLayout(), params);
					}

					// Each viewer's URL is reported to the activity as an asset load.
					activity.sendMessageBack("assetLoad", state.getWebviewers().get(j).getUrl());
				}

				for (int j = 0; j < state.getButtons().size(); j++) {
					final TMButton button = state.getButtons().get(j);
					// A tap on the button reaches tapCheck through the flipper's gesture detector,
					// which toggles it and runs its actions.
					UIButton uiButton = new UIButton(activity, button);

					// Buttons use rounded positions but their own getScaledW and getScaledH sizes.
					int x = (int) Math.round(ReaderApplication.scale * button.getX());
					int y = (int) Math.round(ReaderApplication.scale * button.getY());

					RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(button.getScaledW(),
							button.getScaledH());
					relativeParam.setMargins(x, y, 0, 0);
					interBox.addView(uiButton, relativeParam);
					activity.sendMessageBack("assetLoad", button.getNormal());
				}
			}
		}
	}

	/**
	 * Starts at most one autoplay item for the shown slide: the first movie marked autoplay,
	 * otherwise the first auto sound with its delay. Example: a slide with a normal movie, an
	 * autoplay movie and an auto sound starts only the autoplay movie. Movie areas are searched
	 * under interactiveContainer, the page box that holds this flipper.
	 */
	private void runNestedAutoplay() {
		TMLog.ed(MultistateViewFlipper.class, "checkForNestedContent");

		int currentview = (Integer) getTag(R.id.currentview);
		Multistate ms = (Multistate) this.getTag(R.id.multistate);
		String mstag;

		if (currentview == 0) {
			ImageView slideview = findViewById(R.id.zero);
			mstag = (String) slideview.getTag();
		} else if (currentview == 2) {
			ImageView slideview = findViewById(R.id.two);
			mstag = (String) slideview.getTag();
		} else {
			ImageView slideview = findViewById(R.id.one);
			mstag = (String) slideview.getTag();
		}

		if (ms == null) {
			return;
		}

		int count = ms.getStates().size();
		for (int i = 0; i < count; i++) {
			final State state = ms.getStates().get(i);
			if (state.getFile().equals(mstag) || state.getFull().equals(mstag)) {
				boolean movieorsound = false;
				for (int j = 0; j < state.getMovies().size(); j++) {
					if (!movieorsound) {
						Movie movie = state.getMovies().get(j);
						if (movie.isAutoplay()) {
							MovieArea movieArea = interactiveContainer.findViewWithTag("movie" + movie.getId());
							// The area must already exist, so this runs after
							// checkForNestedContent has filled the box.
							movieArea.startMovie(false);
							movieorsound = true;
						}
					}
				}
				for (int j = 0; j < state.getSounds().size(); j++) {
					if (!movieorsound) {
						final Sound sound = state.getSounds().get(j);
						if (sound.isAuto()) {
							UISound.createAudio(activity, sound, (int) sound.getDelay());
							movieorsound = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the state count from ms and the states from the multistate tag; attendMultistate sets
	 * both to the same object.
	 */
	public void stopMovieBecauseSoundStarted(int movieID) {

		int currentview = (Integer) getTag(R.id.currentview);
		int count = ms.getStates().size();
		Multistate multistate = (Multistate) getTag(R.id.multistate);
		String mstag;

		if (currentview == 0) {
			ImageView slideview = findViewById(R.id.zero);
			mstag = (String) slideview.getTag();
		} else if (currentview == 2) {
			ImageView slideview = findViewById(R.id.two);
			mstag = (String) slideview.getTag();
		} else {
			ImageView slideview = findViewById(R.id.one);
			mstag = (String) slideview.getTag();
		}

		for (int i = 0; i < count; i++) {
			final State state = multistate.getStates().get(i);
			if (state.getFile().equals(mstag) || state.getFull().equals(mstag)) {
				for (int j = 0; j < state.getMovies().size(); j++) {
					Movie movie = state.getMovies().get(j);
					// Stops every movie of the current slide except movieID. Within a transition
					// the slide's movies are not added yet.
					if (movie.getId() != movieID) {
						MovieArea movieArea = interactiveContainer.findViewWithTag("movie" + movie.getId());
						if (movieArea != null) {
							movieArea.stopMovie();
						}
					}
				}
			}
		}
	}

	/**
	 * Jumps to the state named by the action; a name with no case-insensitive match goes to state
	 * 0. The target is loaded into the next view of the forward rotation and postExecute("goto")
	 * shows it with showNext, so goto always animates forward. It loads the normal file even in
	 * fullscreen, and every call is tracked.
	 */
	public void gotoMultistateState(Action action) {
		TMLog.ed(MultistateViewFlipper.class, "previousMultistateState");

		if (!moveAllowed) {
			return;
		}
		moveAllowed = false;

		String slide = action.getSlide();

		int position = 0;
		int currentview;

		for (int i = 0; i < ms.getStates().size(); i++) {
			final State state = ms.getStates().get(i);
			if (state.getName().equalsIgnoreCase(slide)) {
				position = i;
				break;
			}
		}

		// Must run while currentview still points at the outgoing view.
		clearNestedInteractivities();

		currentview = (Integer) getTag(R.id.currentview);

		ImageView ivNew;
		setTag(R.id.currentslide, position);
		if (currentview == 0) {
			ivNew = findViewById(R.id.one);
			currentview = 1;
		} else if (currentview == 1) {
			ivNew = findViewById(R.id.two);
			currentview = 2;
		} else {
			ivNew = findViewById(R.id.zero);
			currentview = 0;
		}
		setTag(R.id.currentview, currentview);

		final State state = ms.getStates().get(position);

		if (state.getFile().endsWith(".pdf")) {
			new DrawableLoadPdfToImageMultistateWorkerTask(ivNew, 0, ms.getScaledW(), ms.getScaledH(), true, this,
					"goto").execute(state.getFile());
		} else {
			new DrawableLoadImageMultistateWorkerTask(ivNew, 0, ms.getW(), ms.getH(), true, this, "goto")
					.execute(state.getFile());
		}

		ivNew.setTag(state.getFile());

		// Page name is the analytics name, or the id when that is empty, then "/" and the state
		// name, or its index when the name is null; for example "gallery/Intro" or "42/3".
		Analytics.trackPageView(false,
				new String[] { "multistate",
						(ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/"
								+ (ms.getStates().get(position).getName() != null ? ms.getStates().get(position).getName() : position)

				});
	}

	/**
	 * Steps back one state; an action's loop flag overrides the multistate's. At state 0 without
	 * looping it unlocks and returns; with looping it wraps to the last state. The target loads
	 * into the previous view of the rotation (0 to 2 to 1 to 0), matching showPrevious in
	 * postExecute, and analytics are sent only when swipe is false.
	 */
	public void previousMultistateState(Action action, boolean swipe) {
		TMLog.ed(MultistateViewFlipper.class, "previousMultistateState");

		if (!moveAllowed) {
			return;
		}
		moveAllowed = false;

		boolean looping = ms.isLoop();
		if (action != null) {
			looping = action.isLoop();
		}

		int slideIndex = (Integer) getTag(R.id.currentslide);
		if (slideIndex == 0 && !looping) {
			moveAllowed = true;
			return;
		}

		clearNestedInteractivities();
		int currentview = (Integer) getTag(R.id.currentview);

		if (slideIndex == 0) {
			slideIndex = ms.getStates().size() - 1;
		} else {
			slideIndex--;
		}

		ImageView ivNew;
		setTag(R.id.currentslide, slideIndex);
		if (currentview == 0) {
			ivNew = findViewById(R.id.two);
			currentview = 2;
		} else if (currentview == 2) {
			ivNew = findViewById(R.id.one);
			currentview = 1;
		} else {
			ivNew = findViewById(R.id.zero);
			currentview = 0;
		}
		setTag(R.id.currentview, currentview);

		final State state = ms.getStates().get(slideIndex);

		// In fullscreen the full-size image is loaded, otherwise the normal file; the view tag
		// records which, so nested lookups still match.
		if ((Boolean) getTag(R.id.multistatefullscreen) && ms.isShowFullscreen()) {
			if (state.getFull().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(ivNew, 0, ms.getScaledW(), ms.getScaledH(), true, this,
						"previous").execute(state.getFull());
			} else {
				new DrawableLoadImageMultistateWorkerTask(ivNew, 0, ms.getW(), ms.getH(), true, this, "previous")
						.execute(state.getFull());
			}
			ivNew.setTag(state.getFull());
		} else {
			if (state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(ivNew, 0, ms.getScaledW(), ms.getScaledH(), true, this,
						"previous").execute(state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(ivNew, 0, ms.getW(), ms.getH(), true, this, "previous")
						.execute(state.getFile());
			}
			ivNew.setTag(state.getFile());
		}

		if (!swipe) {
			Analytics.trackPageView(false,
					new String[] { "multistate",
							(ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/"
									+ (ms.getStates().get(slideIndex).getName() != null ? ms.getStates().get(slideIndex).getName() : slideIndex)

					});
		}
	}

	/**
	 * Steps forward. With force false the index is not advanced, so the current state is reloaded
	 * into the next view. Example with 3 states: index 2 wraps to 0 when looping; without looping
	 * it unlocks and returns before anything is cleared.
	 */
	public void nextMultistateState(Action action, boolean force, boolean swipe, boolean slideshow) {
		TMLog.ed(MultistateViewFlipper.class, "nextMultistateState");

		if (!moveAllowed) {
			return;
		}
		moveAllowed = false;

		boolean looping = ms.isLoop();
		if (action != null) {
			looping = action.isLoop();
		}

		int slideIndex = (Integer) getTag(R.id.currentslide);
		if (ms.getStates().size() - 1 == slideIndex && !looping) {
			moveAllowed = true;
			return;
		}

		clearNestedInteractivities();

		int currentview = (Integer) getTag(R.id.currentview);

		if (force) {
			if (slideIndex == ms.getStates().size() - 1) {
				slideIndex = 0;
			} else {
				slideIndex++;
			}
		}

		ImageView ivNew;
		if (currentview == 0) {
			ivNew = findViewById(R.id.one);
			currentview = 1;
		} else if (currentview == 1) {
			ivNew = findViewById(R.id.two);
			currentview = 2;
		} else {
			ivNew = findViewById(R.id.zero);
			currentview = 0;
		}
		// Both tags change before the load starts so postExecute, the indicator and nested content
		// see the new slide.
		setTag(R.id.currentview, currentview);
		setTag(R.id.currentslide, slideIndex);

		final State state = ms.getStates().get(slideIndex);

		if ((Boolean) getTag(R.id.multistatefullscreen) && ms.isShowFullscreen()) {
			if (state.getFull().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(ivNew, 0, ms.getScaledW(), ms.getScaledH(), true, this,
						"next").execute(state.getFull());
			} else {
				new DrawableLoadImageMultistateWorkerTask(ivNew, 0, ms.getW(), ms.getH(), true, this, "next")
						.execute(state.getFull());
			}

			ivNew.setTag(state.getFull());
		} else {
			if (state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(ivNew, 0, ms.getScaledW(), ms.getScaledH(), true, this,
						"next").execute(state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(ivNew, 0, ms.getW(), ms.getH(), true, this, "next")
						.execute(state.getFile());
			}
			ivNew.setTag(state.getFile());
		}

		// The autoplay runnable passes swipe true, so its steps are not tracked; swipes and
		// actions pass false.
		if (!swipe) {
			Analytics.trackPageView(false,
					new String[] { "multistate",
							(ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/"
									+ (ms.getStates().get(slideIndex).getName() != null ? ms.getStates().get(slideIndex).getName() : slideIndex)

					});
		}
	}

	/**
	 * Waits for the transition plus 50 ms, then unlocks moves only if user interaction is allowed
	 * and rebuilds the nested content of the new view, starting its autoplay. Example: a 500 ms
	 * transition gives a 550 ms delay. Clearing first keeps the box from holding content twice.
	 */
	public void disableViewflipperOnAnimation() {
		TMLog.ed(MultistateViewFlipper.class, "disableViewflipperOnAnimation");

		final long extra = 50;
		long delay = (long) ms.getTransitionDuration() + extra;

		moveAllowed = false;

		refresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ms.isUserInteractionAllowed()) {
					moveAllowed = true;
				}
				clearNestedInteractivities();
				checkForNestedContent();
				runNestedAutoplay();
			}
		}, delay);
	}

	/**
	 * Recolours the dots so only currentSlide is active. The bar is looked up by tag in the
	 * parent; a failed lookup or missing bar returns quietly. Every child of the bar is taken to
	 * be an ImageView with a ShapeDrawable, as showMultistateIndicatorBar builds it.
	 */
	public void moveMultistateIndicator(int currentSlide) {
		TMLog.ed(MultistateViewFlipper.class, "moveMultistateIndicator");

		if (ms.isShowScrollViewIndicator()) {
			RelativeLayout pv = (RelativeLayout) getParent();
			RelativeLayout indicator;
			try {
				indicator = pv.findViewWithTag("multistate" + getId());
			} catch (Exception e) {
				return;
			}

			if (indicator == null) {
				return;
			}

			for (int i = 0; i < indicator.getChildCount(); i++) {
				ImageView iv = (ImageView) indicator.getChildAt(i);

				ShapeDrawable sd = (ShapeDrawable) iv.getDrawable();
				if (i == currentSlide) {
					sd.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorActiveColor(), 1.0));
					sd.invalidateSelf();
				} else {
					sd.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorInactiveColor(), 1.0));
					sd.invalidateSelf();
				}
			}
		}
	}

	/**
	 * Leaves fullscreen: clears the fullscreen flags, cancels autoplay, reloads the normal file
	 * into the shown view with "goFullOrNormal" so postExecute unlocks moves afterwards, restores
	 * scaled size and position with CENTER_CROP, moves the indicator back over the bottom edge,
	 * resets the sensor orientation and removes the close view. slideIndex and currentview come
	 * from the caller, captured when fullscreen was entered.
	 */
	public void goToNormalModeMultistate(TwixlReaderAndroidActivity activity, RelativeLayout box, ImageView one,
			ImageView two, ImageView three, int slideIndex, int currentview) {
		TMLog.ed(MultistateViewFlipper.class, "goToNormaleModeMultistate");

		setTag(R.id.multistatefullscreen, false);
		activity.isMultistateFullscreen = false;
		final State state = ms.getStates().get(slideIndex);
		moveAllowed = false;
		refresh.removeCallbacks(runnable);

		if (currentview == 0) {
			if (state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(one, 0, ms.getScaledW(), ms.getScaledH(), true, this,
						"goFullOrNormal").execute(state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(one, 0, ms.getW(), ms.getH(), true, this, "goFullOrNormal")
						.execute(state.getFile());
			}

		} else if (currentview == 1) {
			if (state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(two, 0, ms.getScaledW(), ms.getScaledH(), true, this,
						"goFullOrNormal").execute(state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(two, 0, ms.getW(), ms.getH(), true, this, "goFullOrNormal")
						.execute(state.getFile());
			}
		} else {
			if (state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(three, 0, ms.getScaledW(), ms.getScaledH(), true, this,
						"goFullOrNormal").execute(state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(three, 0, ms.getW(), ms.getH(), true, this, "goFullOrNormal")
						.execute(state.getFile());
			}
		}

		int x = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getX()));
		int y = (int) Math.max(0, Math.ceil(ReaderApplication.scale * ms.getY()));
		int w = (int) (ReaderApplication.scale * ms.getW());
		int h = (int) (ReaderApplication.scale * ms.getH());

		RelativeLayout.LayoutParams slideParams = new RelativeLayout.LayoutParams(w, h);
		one.setLayoutParams(slideParams);
		one.setScaleType(ImageView.ScaleType.CENTER_CROP);
		two.setLayoutParams(slideParams);
		two.setScaleType(ImageView.ScaleType.CENTER_CROP);
		three.setLayoutParams(slideParams);
		three.setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		params.setMargins(x, y, 0, 0);

		// Drops the fullscreen background colour set in onDoubleTap.
		setBackgroundColor(Color.TRANSPARENT);
		setLayoutParams(params);

		if (ms.isShowScrollViewIndicator()) {
			RelativeLayout indicator = box.findViewWithTag("multistate" + getId());
			
			RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(w, indicatorBarHeight);
			indicatorParams.setMargins(x, y + h - indicatorBarHeight, 0, 0);
			if(indicator!=null) {
				indicator.setLayoutParams(indicatorParams);
				box.bringChildToFront(indicator);
			}
		}

		Util.resetSensorToOrientation(activity);

		if (box != null) {
			View closeButton = box.findViewWithTag(CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));
			if (closeButton != null) {
				box.removeView(closeButton);
			}
		}
	}

	/**
	 * Scrolls the current article's page scroll view back to the top.
	 */
	private void resetLongpagePosition(TwixlReaderAndroidActivity activity) {
		TMLog.ed(MultistateViewFlipper.class, "resetLongpagePosition");

		ScrollView pageScrollView = activity.getScrollView(ReaderApplication.currentArticle);
		pageScrollView.scrollTo(0, 0);
	}

	/**
	 * Hit-tests a tap given in pixels relative to the multistate's top-left against the shown
	 * slide's buttons, then movies, then sounds, each scaled by ReaderApplication.scale; only the
	 * first hit acts. If nothing nested was hit and tap play/pause is on, a tap anywhere on the
	 * multistate toggles autoplay. Returns whether anything handled the tap.
	 */
	public boolean tapCheck(int eventX, int eventY) {
		int currentview = (Integer) vf.getTag(R.id.currentview);
		String mstag;
		if (currentview == 0) {
			ImageView slideview = vf.findViewById(R.id.zero);
			mstag = (String) slideview.getTag();
		} else if (currentview == 1) {
			ImageView slideview = vf.findViewById(R.id.one);
			mstag = (String) slideview.getTag();
		} else {
			ImageView slideview = vf.findViewById(R.id.two);
			mstag = (String) slideview.getTag();
		}

		boolean executedInnerAction = false;

		double scale = ReaderApplication.scale;
		for (State state : ms.getStates()) {
			if (state.getFile().equals(mstag) || state.getFull().equals(mstag)) {
				for (final TMButton button : state.getButtons()) {
					if (!executedInnerAction) {
						double bX = button.getX() * scale;
						double bY = button.getY() * scale;
						double bH = button.getH() * scale;
						double bW = button.getW() * scale;
						// tapAreaCheck takes the height before the width.
						if (Util.tapAreaCheck(eventX, eventY, bX, bY, bH, bW)) {

							// A button with a normal image is toggled through its view, found in
							// the shown box by that image name as its tag; the button's actions
							// run for any hit button.
							if (!button.getNormal().equals("")) {

								RelativeLayout interBox = null;

								if (currentview == 0) {
									interBox = findViewById(R.id.llzerointeractive);
								} else if (currentview == 1) {
									interBox = findViewById(R.id.lloneinteractive);
								} else {
									interBox = findViewById(R.id.lltwointeractive);
								}
								
								UIButton buttonView = interBox.findViewWithTag(button.getNormal());
								if(buttonView != null){
									buttonView.toggle();
								}
							}

							activity.doActions(button, state, ms.getId());
							executedInnerAction = true;
						}
					}
				}
				for (Movie movie : state.getMovies()) {
					if (!executedInnerAction) {
						double bX = movie.getX() * scale;
						double bY = movie.getY() * scale;
						double bH = movie.getH() * scale;
						double bW = movie.getW() * scale;

						if (Util.tapAreaCheck(eventX, eventY, bX, bY, bH, bW)) {
							
							// The page container is asked to stop its other movies before the
							// tapped one starts.
							RelativeLayout box = activity.getInteractiveContainer();
							if(box instanceof PageInteractiveContent){
								((PageInteractiveContent) box).stopMovieBecauseSoundStarted(movie.getId());
							} else if (box instanceof LongpageInteractiveContainer){
								((LongpageInteractiveContainer) box).stopMovieBecauseSoundStarted(movie.getId());
							}

							RelativeLayout interBox = null;

							if (currentview == 0) {
								interBox = findViewById(R.id.llzerointeractive);
							} else if (currentview == 1) {
								interBox = findViewById(R.id.lloneinteractive);
							} else {
								interBox = findViewById(R.id.lltwointeractive);
							}
							MovieArea movieArea = interBox.findViewWithTag("movie" + movie.getId());
							if (movieArea != null) {
								movieArea.startMovie(false);
							}
							executedInnerAction = true;
						}
					}
				}
				for (Sound sound : state.getSounds()) {
					if (!executedInnerAction) {
						double bX = sound.getX() * scale;
						double bY = sound.getY() * scale;
						double bH = sound.getH() * scale;
						double bW = sound.getW() * scale;

						if (Util.tapAreaCheck(eventX, eventY, bX, bY, bH, bW)) {
							UISound.createAudio(activity, sound, 0);
							executedInnerAction = true;
						}
					}
				}
			}
		}

		/*
		 * No nested action was hit: a tap on the multistate toggles autoplay
		 */
		if (!executedInnerAction) {
			// Turning autoplay on starts it only when no step is in progress.
			if (ms.isTapPlayPause()) {
				double bX = 0 * scale;
				double bY = 0 * scale;
				double bH = ms.getH() * scale;
				double bW = ms.getW() * scale;

				if (Util.tapAreaCheck(eventX, eventY, bX, bY, bH, bW)) {
					if (ms.isAutoPlay()) {
						ms.setAutoPlay(false);
					} else {
						ms.setAutoPlay(true);

						if (moveAllowed) {
							runAutoPlay();
						}
					}
					executedInnerAction = true;
				}
			}
		}
		return executedInnerAction;
	}

	private GestureDetector.SimpleOnGestureListener mListener = new GestureDetector.SimpleOnGestureListener() {
		// Double tap toggles fullscreen when allowed. Entering locks moves, cancels autoplay,
		// shows the loading HUD, marks fullscreen, reloads the full image sized to fit the screen
		// into the shown view, grows the flipper to screen size at the page's scroll offset, adds
		// a screen-covering close view and re-centres the indicator under the fitted image. The
		// "goFullOrNormal" load lets postExecute unlock moves and close the HUD.
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			TMLog.ed(getClass(), "onDoubleTap");

			if (!ms.isShowFullscreen()) {
				TMLog.d(getClass(), "No fullscreen allowed");
				return true;
			}
			ScrollView pageScrollView = activity.getScrollView(ReaderApplication.currentArticle);

			final int slideIndex = (Integer) vf.getTag(R.id.currentslide);
			final int currentview = (Integer) vf.getTag(R.id.currentview);
			final RelativeLayout box = interactiveContainer;
			final ImageView one = vf.findViewById(R.id.zero);
			final ImageView two = vf.findViewById(R.id.one);
			final ImageView three = vf.findViewById(R.id.two);

			if ((Boolean) vf.getTag(R.id.multistatefullscreen)) {

				goToNormalModeMultistate(activity, box, one, two, three, slideIndex, currentview);
			} else {

				moveAllowed = false;
				refresh.removeCallbacks(runnable);
				ProgressHUD.showMessage(getResources().getString(R.string.loading), getContext());

				// On a long page the flipper is placed at the current scroll offset so fullscreen
				// covers the visible screen.
				int marginTop = 0;
				if (pageScrollView instanceof LongpageScrollview) {
					marginTop = ((LongpageScrollview) pageScrollView).getScrollY();
				}

				vf.setTag(R.id.multistatefullscreen, true);
				activity.isMultistateFullscreen = true;
				activity.currentFullscreenVF = vf;
				final State state = ms.getStates().get(slideIndex);

				double displayWidth, displayHeight;
				displayWidth = ReaderApplication.width;
				displayHeight = ReaderApplication.height;
				double fitScale, imageWidth, imageHeight;
				imageWidth = ms.getW() * ReaderApplication.scale;
				imageHeight = ms.getH() * ReaderApplication.scale;

				// Example: screen 1080×1920, multistate 400×300 at scale 1.5 gives an image of
				// 600×450, so fitScale is min(1.8, 4.27) = 1.8 and the load size is 1080×810.
				fitScale = Math.min(displayWidth / imageWidth, displayHeight / imageHeight);

				int w = (int) (ms.getW() * fitScale * ReaderApplication.scale);
				int h = (int) (ms.getH() * fitScale * ReaderApplication.scale);

				RelativeLayout.LayoutParams slideParams = new RelativeLayout.LayoutParams((int) displayWidth, (int) displayHeight);

				one.setScaleType(ImageView.ScaleType.FIT_CENTER);
				one.setLayoutParams(slideParams);
				two.setScaleType(ImageView.ScaleType.FIT_CENTER);
				two.setLayoutParams(slideParams);
				three.setScaleType(ImageView.ScaleType.FIT_CENTER);
				three.setLayoutParams(slideParams);

				if (currentview == 0) {
					if (state.getFull().endsWith(".pdf")) {
						new DrawableLoadPdfToImageMultistateWorkerTask(one, 0, w, h, true, vf, "goFullOrNormal")
								.execute(state.getFull());
					} else {
						new DrawableLoadImageMultistateWorkerTask(one, 0, w, h, true, vf, "goFullOrNormal")
								.execute(state.getFull());
					}
				} else if (currentview == 1) {
					if (state.getFull().endsWith(".pdf")) {
						new DrawableLoadPdfToImageMultistateWorkerTask(two, 0, w, h, true, vf, "goFullOrNormal")
								.execute(state.getFull());
					} else {
						new DrawableLoadImageMultistateWorkerTask(two, 0, w, h, true, vf, "goFullOrNormal")
								.execute(state.getFull());
					}
				} else {
					if (state.getFull().endsWith(".pdf")) {
						new DrawableLoadPdfToImageMultistateWorkerTask(three, 0, w, h, true, vf, "goFullOrNormal")
								.execute(state.getFull());
					} else {
						new DrawableLoadImageMultistateWorkerTask(three, 0, w, h, true, vf, "goFullOrNormal")
								.execute(state.getFull());
					}

				}

				// Rotation stays locked while in fullscreen; goToNormalModeMultistate resets the
				// sensor orientation.
				Util.lockRotation(activity);

				// Uses the width and height fields captured when the view was created.
				RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(width, height);
				rParam.setMargins(0, marginTop, 0, 0);
				vf.setLayoutParams(rParam);
				vf.setBackgroundColor(Util.getColorFromStringWithOpacity(ms.getFullScreenBackgroundColor(), 1.0));
				box.bringChildToFront(vf);

				// The close view covers the whole screen. It carries CLOSE_BUTTON_TAG_PREFIX plus
				// the id so goToNormalModeMultistate can find and remove it.
				CloseableUIView close = new CloseableUIView(activity, 0, 0, (int) ReaderApplication.width,
						(int) ReaderApplication.height, marginTop);
				close.setTag(CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));
				close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goToNormalModeMultistate(activity, box, one, two, three, slideIndex, currentview);
					}
				});
				box.addView(close);
				
				if(ms.isShowScrollViewIndicator()){
					RelativeLayout indicator = box.findViewWithTag("multistate" + vf.getId());
					
					// The indicator fit uses the parent's size capped at the screen size, and the
					// unscaled multistate size.
					double availableWidth = ((View) getParent()).getWidth();
					double availableHeight = ((View) getParent()).getHeight();
					
					double widthScale, heightScale;
					
					if(availableWidth > displayWidth){
						widthScale = displayWidth / ms.getW();
					} else {
						widthScale = availableWidth / ms.getW();
					}
					
					if(availableHeight > displayHeight){
						heightScale = displayHeight / ms.getH();
					} else {
						heightScale = availableHeight / ms.getH();
						displayHeight = availableHeight;
					}
					
					fitScale = Math.min(heightScale, widthScale);
					
					w = (int) (ms.getW() * fitScale);
					double scaledHeight = ms.getH() * fitScale;
					
					// Places the bar over the bottom of the fitted image, centred vertically.
					// Continuing the example with a parent at least screen-sized: widthScale 2.7,
					// heightScale 6.4, fitScale 2.7, w 1080, scaledHeight 810, so the margin is
					// ceil(0 + 810 + 555) + 1 − 72 = 1294 at density 2.
					int margintop = (int) Math.ceil(marginTop + scaledHeight + (displayHeight - scaledHeight) / 2) + 1 - indicatorBarHeight;
					
					RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(w, indicatorBarHeight);
				    indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL, indicator.getId());
				    indicatorParams.setMargins(0, margintop, 0, 0);
				    indicator.setLayoutParams(indicatorParams);
				    
				    box.bringChildToFront(indicator);
				}
			}
			return true;
		}

		// A false return for a down makes the detector, and so onTouchEvent, refuse the gesture,
		// and the view gets no further events of it; touches pass through when fullscreen,
		// interaction and tap play/pause are all off.
		@Override
		public boolean onDown(MotionEvent ev) {
			if (activity != null) {
				return ms.isShowFullscreen() || ms.isUserInteractionAllowed() || ms.isTapPlayPause();
			} else {
				startTouchY = ev.getY();
				return true;
			}
		}

		// Converts the tap to page coordinates by adding the page offset and the scaled multistate
		// position, and lets the activity hit-test it.
		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev) {
			TMLog.ed(getClass(), "onSingleTapConfirmed ");
			double scale = ReaderApplication.scale;

			activity.tapCheck(ReaderApplication.offsetX + ev.getX() + ms.getX() * scale,
					ReaderApplication.offsetY + ev.getY() + ms.getY() * scale);
			return true;
		}

		// Only flings that are more horizontal than vertical count, and only while swipes are
		// allowed and no step is in progress.
		@Override
		public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent, float velocityX, float velocityY) {
			TMLog.ed(getClass(), "onFling");

			if (swipeAllowed) {
				if (moveAllowed) {
					boolean verticalMove = Math.abs(currentEvent.getX() - downEvent.getX()) < Math.abs(currentEvent
							.getY() - downEvent.getY());

					if (!verticalMove) {
						float moveX = currentEvent.getX() - downEvent.getX();
						doHorizontalMove(moveX);
					}
				}
			}
			return true;
		}
	};

	private void doHorizontalMove(float moveX) {
		TMLog.ed(getClass(), "doHorizontalMove");
		float distance = moveX;

		// A move of more than 30 px is needed; a left swipe goes forward, a right swipe back.
		// Example: −45 steps to the next state, 20 does nothing.
		if (distance < 0) {
			distance = -distance;
			if (distance > 30) {
				nextMultistateState(null, true, false, true);
			}
		} else if (distance > 30) {
			previousMultistateState(null, false);
		}
	}

	/**
	 * Takes a horizontal drag away from the children (buttons, web viewers) when it could change
	 * slides, in fullscreen or when interaction is allowed. horDiff is positive when the finger
	 * moves left, toward the next state, which is allowed unless at the last state; a negative
	 * value is allowed unless at state 0; looping allows both. Example: 5 states at index 4
	 * without looping, a left drag is not intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The detector sees every event here, including ones that end up at a child, so taps and
		// flings on nested content are still recognised.
		mDetector.onTouchEvent(event);
		final int currentSlide = (Integer) vf.getTag(R.id.currentslide);
		if (activity.isMultistateFullscreen || ms.isUserInteractionAllowed()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mx = event.getX();
				my = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final float horDiff = mx - event.getX();
				final float vertDiff = my - event.getY();
				if (Math.abs(horDiff) > Math.abs(vertDiff)) {
					if (ms.isLoop() || (horDiff < 0 && currentSlide != 0) || (horDiff > 0 && currentSlide != ms.getStates().size() - 1)) {
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				horizontalTouchCalled = false;
				break;
			}
		}
		return false;
	}

	/**
	 * On the first move of each gesture, if a horizontal drag could change slides, asks the
	 * surrounding views to stop intercepting so the page does not take the swipe. Returns the
	 * detector's result, so acceptance of a down follows onDown.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TMLog.ed(getClass(), "onTouch");
		final boolean gesture = mDetector.onTouchEvent(event);

		final int currentSlide = (Integer) vf.getTag(R.id.currentslide);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mx = event.getX();
			my = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!horizontalTouchCalled) {
				if (ms.isUserInteractionAllowed()) {
					final float horDiff = mx - event.getX();
					final float vertDiff = my - event.getY();

					if (Math.abs(horDiff) > Math.abs(vertDiff)) {
						if (ms.isLoop() || (horDiff < 0 && currentSlide != 0) || (horDiff > 0 && currentSlide != ms.getStates().size() - 1)) {
							TWXViewHelper.requestDisallowViews(this, true);
						}
					}
					horizontalTouchCalled = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			horizontalTouchCalled = false;
			break;
		}
		return gesture;
	}
	
	/**
	 * Cancels autoplay, empties the current view's box and drops the bitmaps of all three views;
	 * only the current box is cleared because the others are emptied on each step.
	 */
	public void cleanUp() {
		TMLog.ed(getClass(), "cleanUp");
		moveAllowed = false;
		refresh.removeCallbacks(runnable);
		
		clearNestedInteractivities();
		
		ImageView imageView = vf.findViewById(R.id.zero);
		imageView.setImageBitmap(null);
		imageView= vf.findViewById(R.id.one);
		imageView.setImageBitmap(null);
		imageView= vf.findViewById(R.id.two);
		imageView.setImageBitmap(null);
	}

}
