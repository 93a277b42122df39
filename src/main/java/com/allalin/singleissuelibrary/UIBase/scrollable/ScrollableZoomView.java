/*
 * Shows a scrollable model's content inside a ScrollView: a PDF page loaded through Picasso, or a
 * decoded image cut into tiles, with a second layer of movie areas and web viewers stacked on top.
 * The constructor runs init, which builds both layers inside one RelativeLayout, starts loading
 * the content and places the view at the model's scaled frame. Touches go to a
 * ScaleGestureDetector and a GestureDetector. Pinching changes mScaleFactor, dragging moves
 * mPosX/mPosY through checkForBorderMove, and onDraw applies both as scale and translation on the
 * children instead of using ScrollView scrolling. Single taps are mapped back to content
 * coordinates for the activity, and runAutoPlay must be called separately to start media.
 */
package com.allalin.singleissuelibrary.UIBase.scrollable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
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

/**
 * Scrollable view that supports pinch zooming, dragging and double tap to zoom,
 * with an interactive layer (movies, webviewers) on top of the content.
 */

public class ScrollableZoomView extends ScrollView implements Target {

  private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;
  /**
   * Set by setScrollable during init to the same model as scrollableModel; the touch, layout and
   * drawing code read this field.
   */
  private Scrollable scrollable;
  private Scrollable scrollableModel;
  private TwixlReaderAndroidActivity mActivity;
  public RelativeLayout interactiveContainer;
  private RelativeLayout childContainer;
  private int INVALID_POINTER_ID = -1;
  /**
   * mScaleFactor is a zoom multiplier on top of base_scalefactor, the full-visible scale, so the
   * displayed scale is always their product.
   */
  private double mScaleFactor = 1f, base_scalefactor;
  private Handler mHandler = new Handler();
  /**
   * mPosX/mPosY are the children's translation, zero or negative while content overflows the view;
   * totalX/totalY sum a drag until ACTION_UP; mFocusX/mFocusY hold the pinch focus, with -1
   * meaning none.
   */
  private float mPosX, mPosY, totalX, totalY, mLastTouchX, mLastTouchY, mFocusX, mFocusY;
  private ScaleGestureDetector mScaleDetector;
  private int mActivePointerId = INVALID_POINTER_ID;
  private GestureDetector mTapDetector;
  /**
   * Toggled by each zooming double tap, so taps alternate between zooming fully in and fully out.
   */
  private boolean doubleTapZoomIn = true;
  private ScrollableZoomView thisView;
  private float mMinScaleFactor;
  /**
   * Written in onDraw as displayed content size minus view size; the tap mapping reads these
   * values from the last draw.
   */
  private double deltaHeight, deltaWidth;
  private int touchCounter = 0;
  /**
   * Sum of accepted drag steps per axis, checked and reset by checkBigMoves every fifth move.
   */
  private double bigMoveX = 0, bigMoveY = 0;
  /**
   * Makes the scrollable analytics page view fire at most once per instance.
   */
  private boolean analyticsSend;

  public ScrollableZoomView(Context context, Scrollable scrollableModel) {
    super(context);

    this.scrollableModel = scrollableModel;
    // The context must be a TwixlReaderAndroidActivity, or this cast throws ClassCastException.
    this.mActivity = (TwixlReaderAndroidActivity) context;
    this.thisView = this;

    mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    mTapDetector = new GestureDetector(mActivity, new TapListener());

    analyticsSend = false;

    // Runs last because init reads scrollableModel and installs a touch listener that feeds both
    // detectors.
    init();
  }

  @Override
  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    // Picasso Target callback for the PDF path; the bitmap arrives already resized to the scaled
    // content size.
    float finalScale = scrollableModel.getFullVisibleScale();
    int contentW = scrollableModel.getScaledContentW();
    int contentH = scrollableModel.getScaledContentH();

    // Above 2048 pixels on either side the bitmap is cut into tiles by superglue; otherwise it is
    // shown as one ImageView.
    if (contentW > 2048 || contentH > 2048) {

      final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contentW, contentH);

      params.setMargins(0, 0, 0, 0);

      RelativeLayout myRelativeLayout = new RelativeLayout(mActivity);
      myRelativeLayout.setLayoutParams(params);

      //Add bigviewTiles to Relative Layout
      final ArrayList<View> bigviews = superglue(mActivity, bitmap, scrollableModel, finalScale);

      //Run on UiThread
      mActivity.runOnUiThread(new Thread(new Runnable() {
        public void run() {
          for (View view : bigviews) {
            childContainer.addView(view);
          }
        }
      }));
    } else {

      // One image sized to the full scaled content and placed at the container's origin.
      final RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(contentW, contentH);

      backgroundParams.setMargins(0, 0, 0, 0);

      // Create image
      final ImageView backgroundImage = new ImageView(mActivity);
      backgroundImage.setLayerType(View.LAYER_TYPE_NONE, null);
      backgroundImage.setImageBitmap(bitmap);
      mActivity.runOnUiThread(new Thread(new Runnable() {
        public void run() {
          childContainer.addView(backgroundImage, backgroundParams);
        }
      }));

    }
  }

  private void init() {

    float finalScale = scrollableModel.getFullVisibleScale();

    // Initialize the basic content and scrollable, without the content.
    setScrollable(scrollableModel, mActivity, finalScale);
    mActivity.getScrollView(ReaderApplication.currentArticle);


    setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        try {
          TMLog.ed(getClass(), "setOnTouchListener");
          // Keeps the ancestor three levels up out of the gesture while onTouchEvent runs; with
          // fewer ancestors this throws and the exception is logged.
          getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);

          boolean intercept = onTouchEvent(event);
          // A true result, from ACTION_DOWN, a consumed tap or a border push in checkBigMoves,
          // lets that ancestor intercept again; false keeps it out.
          getParent().getParent().getParent().requestDisallowInterceptTouchEvent(!intercept);
        } catch (Exception e) {
          TMLog.e(getClass(), e);
        }
        // Returning true stops the framework from calling onTouchEvent a second time, as it was
        // already called above.
        return true;
      }
    });

    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);

    RelativeLayout myRelativeLayout = new RelativeLayout(mActivity);

    childContainer = new RelativeLayout(mActivity);
    // The same params size the content layer, the interactive layer and their wrapper, so both
    // layers share one coordinate space.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scrollableModel.getScaledContentW(), scrollableModel.getScaledContentH());
    params.setMargins(0, 0, 0, 0);
    childContainer.setTag("scrollablecontainer");
    childContainer.setLayoutParams(params);

    interactiveContainer = new RelativeLayout(mActivity);
    interactiveContainer.setTag("interactivecontainer");
    interactiveContainer.setLayoutParams(params);

    addContentToScrollable();

    // The view's own frame comes from the model's scaled position and size.
    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(scrollableModel.getScaledW(), scrollableModel.getScaledH());
    int offsety = scrollableModel.getScaledY();
    layoutparams.setMargins(scrollableModel.getScaledX(), offsety, 0, 0);
    setLayoutParams(layoutparams);

    myRelativeLayout.addView(childContainer);
    myRelativeLayout.addView(interactiveContainer);
    addView(myRelativeLayout, params);

    // With zero deltas this clamps the start position: a position outside the horizontal or
    // vertical range snaps to the right or bottom edge.
    checkForBorderMove(0, 0);

    invalidate();

    // Add the movie areas and webviewers of the scrollable to the interactive layer.
    checkScrollableContent(mActivity, scrollableModel, interactiveContainer, finalScale);
  }

  private void addContentToScrollable() {

    TMLog.ed(ScrollableZoomView.class, "addContentToScrollable");

    // PDF files go through Picasso with this view as Target, which ends in onBitmapLoaded; other
    // files are decoded by hand below.
    if (scrollableModel.getFile().endsWith(".pdf")) {

      String file = scrollableModel.getFile();
      int contentW = scrollableModel.getScaledContentW();
      int contentH = scrollableModel.getScaledContentH();

      if (ReaderApplication.isInAssets(getContext(), "magazine/" + file)) {
        // The query string carries page 0 and the asset flag into the load request; centerInside
        // with resize keeps the page within the scaled content box.
        Picasso.get().load("magazine/" + file + "?handle_by_twixl=true&assets=true&page=0").centerInside().resize(contentW, contentH).into(this);
      } else {
        File cacheFile = FileLocator.getPathForUrl(file, ReaderApplication.readeractivity, 0, contentW, contentH, false);
        Picasso.get().load(cacheFile.getPath() + "?page=0").centerInside().resize(contentW, contentH).into(this);
      }

    } else {

      // Decode and tile the image off the UI thread.
      new Thread() {
        public void run() {

          float finalScale = scrollableModel.getFullVisibleScale();

          // Decode bitmap
          Bitmap bitmap;
          try {
            InputStream is;
            // Magazine apps read the file from the assets folder; other app types read a cached
            // copy located by FileLocator.
            if (ReaderApplication.appType == Publication.Type.magazine) {
              is = ReaderApplication.getAppContext().getAssets().open("magazine/" + scrollableModel.getFile());
            } else {
              File cacheFile = FileLocator.getPathForUrl(scrollableModel.getFile(), mActivity, 0, (int) scrollableModel.getContentW(), (int) scrollableModel.getContentH(), true);
              is = new FileInputStream(cacheFile);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inMutable = true;
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
          } catch (IOException ex) {
            bitmap = null;
            TMLog.e(getClass(), ex);
          }
          // A failed decode or an IOException leaves the content layer empty; the interactive
          // layer is not affected.
          if (bitmap == null) return;

          // Rescaled to the scaled content size before tiling, matching the size used on the PDF
          // path.
          Bitmap fitBitmap = Bitmap.createScaledBitmap(bitmap, scrollableModel.getScaledContentW(), scrollableModel.getScaledContentH(), true);

          final ArrayList<View> bigviews = superglue(mActivity, fitBitmap, scrollableModel, finalScale);
          mActivity.runOnUiThread(new Thread(new Runnable() {
            public void run() {
              for (View view : bigviews) {
                childContainer.addView(view);
              }
            }
          }));
        }
      }.start();

    }
  }

  /**
   * Starts at most one autoplay item; init must have run first so the movie areas can be found by
   * tag.
   */
  public void runAutoPlay() {
    float finalScale = scrollableModel.getFullVisibleScale();

    runScrollableAutoPlay(mActivity, scrollableModel, interactiveContainer, finalScale);
  }

  public void stopAutoPlay() {
    //Don't care
  }

  /**
   * Stops every movie whose id differs from the argument, looking each area up by the "movie" + id
   * tag set in checkScrollableContent.
   */
  public void stopMovieBecauseSoundStarted(int movieIdSameArticle) {
    int movieAmount = scrollableModel.getMovies().size();
    for (int i = 0; i < movieAmount; i++) {
      Movie movie = scrollableModel.getMovies().get(i);
      if (movie.getId() != movieIdSameArticle) {
        MovieArea moviearea = interactiveContainer.findViewWithTag("movie" + movie.getId());
        moviearea.stopMovie();
      }
    }
  }

  /**
   * Cuts the bitmap into tiles of at most 1000 by 1000 and returns ImageViews for them, each sized
   * and placed at finalScale; the caller adds them on the UI thread.
   */
  private ArrayList<View> superglue(TwixlReaderAndroidActivity activity, Bitmap fitBitmap, Scrollable model, float finalScale) {

    TMLog.ed(ScrollableZoomView.class, "superglue");

    ArrayList<View> views = new ArrayList<>();

    //Cut the bitmap in tiles of at most 1000x1000

    //Var width, height, rest pixels => add these pixels to the last bitmaps
    int lastColumnWidth = fitBitmap.getWidth() % 1000;
    // A remainder of zero means the last row or column is a full tile, so it is set to 1000 below.
    int lastRowHeight = fitBitmap.getHeight() % 1000;

    // For a 2500 by 1000 bitmap this gives 3 columns and 1 row, with a last column 500 wide and a
    // last row 1000 high.
    int amountWidth = (int) Math.ceil(fitBitmap.getWidth() / 1000d);
    int amountHeight = (int) Math.ceil(fitBitmap.getHeight() / 1000d);

    if (lastRowHeight == 0) {
      lastRowHeight = 1000;
    }

    if (lastColumnWidth == 0) {
      lastColumnWidth = 1000;
    }

    // Tiles are indexed by column first, then row.
    Bitmap[][] tiles = new Bitmap[amountWidth][amountHeight];

    for (int x = 0; x < amountWidth; x++) {

      for (int y = 0; y < amountHeight; y++) {

        // Edge tiles take the remainder sizes; in the 2500 by 1000 example tile (2,0) is 500 by
        // 1000 and the others are 1000 by 1000.
        if (x == amountWidth - 1 && y == amountHeight - 1) {
          tiles[x][y] = Bitmap.createBitmap(fitBitmap, x * 1000, y * 1000, lastColumnWidth, lastRowHeight);
        } else if (x == amountWidth - 1) {
          tiles[x][y] = Bitmap.createBitmap(fitBitmap, x * 1000, y * 1000, lastColumnWidth, 1000);
        } else if (y == amountHeight - 1) {
          tiles[x][y] = Bitmap.createBitmap(fitBitmap, x * 1000, y * 1000, 1000, lastRowHeight);
        } else {
          tiles[x][y] = Bitmap.createBitmap(fitBitmap, x * 1000, y * 1000, 1000, 1000);
        }
      }
    }

    for (int x = 0; x < amountWidth; x++) {
      for (int y = 0; y < amountHeight; y++) {

        Bitmap tile = tiles[x][y];

        if (tile == null) {
          continue;

        }
        // Size and margin both scale by finalScale; at 0.5, tile (2,0) from the example becomes
        // 250 by 500 with a left margin of 1000.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(tile.getWidth() * finalScale), Math.round(tile.getHeight() * finalScale));

        params.setMargins(Math.round(x * 1000 * (finalScale)), Math.round(y * 1000 * (finalScale)), 0, 0);

        ImageView tileView = new ImageView(activity);
        tileView.setLayerType(View.LAYER_TYPE_NONE, null);
        tileView.setLayoutParams(params);
        tileView.setImageBitmap(tile);
        views.add(tileView);

      }
    }

    return views;
  }

  // Add movie areas and webviewers to the interactive container.
  private void checkScrollableContent(TwixlReaderAndroidActivity activity, Scrollable scrollable, RelativeLayout interactiveContainer, float finalScale) {

    TMLog.ed(ScrollableZoomView.class, "checkScrollableAutoplay");

    // Add movieviews
    for (int i = 0; i < scrollable.getMovies().size(); i++) {
      Movie movie = scrollable.getMovies().get(i);
      // Each movie area is tagged "movie" + id so autoplay and sound handling can find it later.
      MovieArea moviearea = new MovieArea(getContext(), movie, MovieArea.MovieLayoutType.SCROLLABLE);
      moviearea.setTag("movie" + movie.getId());
      interactiveContainer.addView(moviearea);
    }

    //Add webviewviews
    for (int w = 0; w < scrollable.getWebviewers().size(); w++) {
      addWebViewer(activity, interactiveContainer, scrollable.getWebviewers().get(w));
    }
  }

  /**
   * Starts only the first autoplay movie; a sound is tried only when no movie started, so at most
   * one item plays.
   */
  private void runScrollableAutoPlay(TwixlReaderAndroidActivity activity, Scrollable scrollable, RelativeLayout interactiveContainer, float finalScale) {
    TMLog.ed(ScrollableZoomView.class, "checkScrollableAutoplay");

    // Once you start one autoplay, don't start any other.
    boolean autoplay = false;

    // Start possible autoplay object
    for (int i = 0; i < scrollable.getMovies().size(); i++) {
      if (!autoplay) {

        Movie movie = scrollable.getMovies().get(i);

        //Start movie if autoplay is activated
        if (movie.isAutoplay()) {
          MovieArea moviearea = interactiveContainer.findViewWithTag("movie" + movie.getId());
          moviearea.startMovie(false);
          autoplay = true;
        }

      }
    }

    //Start an autoplay sound if nothing was started yet
    for (int i = 0; i < scrollable.getSounds().size(); i++) {
      if (!autoplay) {

        Sound sound = scrollable.getSounds().get(i);
        if (sound.isAuto()) {
          // The sound's delay is truncated to an int before it is passed on.
          UISound.createAudio(activity, sound, (int) sound.getDelay());
          autoplay = true;
        }
      }
    }
  }

  private void addWebViewer(TwixlReaderAndroidActivity activity, RelativeLayout interactiveContainer, Webviewer webviewer) {
    TMLog.ed(ScrollableZoomView.class, "addWebViewer");

    // The web viewer frame is scaled by ReaderApplication.scale and rounded; at scale 1.5 an x of
    // 101 becomes 152.
    int x = (int) Math.round(ReaderApplication.scale * webviewer.getX());
    int y = (int) Math.round(ReaderApplication.scale * webviewer.getY());
    int w = (int) Math.round(ReaderApplication.scale * webviewer.getW());
    int h = (int) Math.round(ReaderApplication.scale * webviewer.getH());

    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
    params.setMargins(x, y, 0, 0);

    // Any URL containing ".pdf" gets a native PDF viewer instead of a web view.
    if (webviewer.getUrl().contains(".pdf")) {

      TWXPdfViewer pdfViewer = new TWXPdfViewer(getContext());
      String pdfLocation = Uri.parse(TMFile.getPdfviewUrl(webviewer.getUrl())).getPath();

      try {

        // A failed init is only printed; the viewer is still added below.
        pdfViewer.init(new PdfHandler(activity.properties, activity.getCurrentArticle().getName(), pdfLocation), pdfLocation, "");
      } catch (Exception e) {
        e.printStackTrace();
      }

      interactiveContainer.addView(pdfViewer, params);

    } else {
      interactiveContainer.addView(new UIWebview(activity, webviewer, interactiveContainer, activity.mCustomViewContainer).getLayout(), params);
    }

    // Reported for every web viewer, in both the PDF and web branches.
    activity.sendMessageBack("assetLoad", webviewer.getUrl());
  }

  // Runs whenever a scrollable touchevent occurs
  // We get an ActionMasked - the MotionEvent specifies _which_ pointer triggers the event
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    TMLog.ed(getClass(), "onTouchEvent");

    // The scale detector sees every event first so pinches are tracked even when the tap detector
    // consumes the event.
    mScaleDetector.onTouchEvent(ev);

    // When the tap detector reports the event consumed, drag handling is skipped and the ancestor
    // is allowed to intercept again.
    if (mTapDetector.onTouchEvent(ev)) return true;

    boolean handled = false;

    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN: {

        final float x = ev.getX();
        final float y = ev.getY();

        // Remember where we started (for dragging)
        mLastTouchX = x;
        mLastTouchY = y;
        // Save the ID of this pointer (in case of dragging)
        mActivePointerId = ev.getPointerId(0);
        // Among the switch cases only ACTION_DOWN reports handled, so during drags the ancestor
        // stays kept out unless checkBigMoves reports a hit.
        handled = true;
        break;
      }
      case MotionEvent.ACTION_UP:
        // Snap to the nearest half page
        if (scrollable.isEnablePaging()) {
          float pageW = (float) (scrollable.getW() / 2.0);
          float pageH = (float) (scrollable.getH() / 2.0);
          // Snaps to the nearest multiple of half the scrollable width, rounding by which half of
          // the step the drag ended in. For example, with pageW 300, totalX 400 leaves 100 (under
          // 150) and moves -100, while totalX 250 leaves 250 and moves 50. Negative drags are
          // mirrored, as in the vertical formula.
          float moveX = (this.totalX < 0) ? ((-this.totalX % pageW < pageW / 2.0f) ? -this.totalX % pageW : -(pageW - -this.totalX % pageW)) : ((totalX % pageW < pageW / 2.0f) ? -(totalX % pageW) : pageW - totalX % pageW);
          // Same half-height snapping for the vertical axis, using pageH.
          float moveY = (this.totalY < 0) ? ((-this.totalY % pageH < pageH / 2.0f) ? -this.totalY % pageH : -(pageH - -this.totalY % pageH)) : ((totalY % pageH < pageH / 2.0f) ? -(totalY % pageH) : pageH - totalY % pageH);

          // Animated by this class's private scrollBy, which moves through checkForBorderMove
          // rather than scrolling the view.
          this.scrollBy(moveX, moveY);
        }

        // The drag sums restart with each gesture.
        this.totalY = 0f;
        this.totalX = 0f;
        bigMoveX = 0;
        bigMoveY = 0;
        break;
      case MotionEvent.ACTION_POINTER_UP:
        try {
          // Extracts the index of the pointer that went up from the action bits.
          final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
          final int pointerId = ev.getPointerId(pointerIndex);

          // Check if the pointer that went up was our active pointer id.
          if (pointerId == mActivePointerId) {
            // The replacement is the other of the first two pointers; its current position becomes
            // the new drag origin.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastTouchX = ev.getX(newPointerIndex);
            mLastTouchY = ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
          }
        } catch (Exception e) {
          // On any failure the active pointer is cleared, so the next move finds no pointer and
          // returns false.
          mActivePointerId = INVALID_POINTER_ID;
        }

        break;
      case MotionEvent.ACTION_MOVE: {
        //Analytics
        if (!scrollable.getAnalyticsName().equals("") && !analyticsSend) {
          analyticsSend = true;
          Analytics.trackPageView(false, new String[]{"scrollable", scrollable.getAnalyticsName()});
        }

        // Find the index of the active pointer and fetch its position
        final float x, y;
        try {
          // An unknown pointer id gives index -1, and getX then throws, which the catch turns into
          // an ignored event.
          int pointerIndex = ev.findPointerIndex(mActivePointerId);
          x = ev.getX(pointerIndex);
          y = ev.getY(pointerIndex);
        } catch (Exception e) {
          // The active pointer can no longer be found; ignore this event.
          return false;
        }

        // Only move if the ScaleGestureDetector isn't processing a gesture.
        if (!mScaleDetector.isInProgress()) {
          final float dx = x - mLastTouchX;
          final float dy = y - mLastTouchY;
          this.totalX += dx;
          this.totalY += dy;
          // Clearing the focus makes onDraw keep mPosX/mPosY instead of recomputing them from the
          // pinch focus.
          mFocusX = -1;
          mFocusY = -1;

          boolean borderHit = checkForBorderMove(dx, dy);

          // A hit returns true before invalidating, which lets the ancestor take over the gesture.
          if (checkBigMoves(borderHit) == HitCheckStatus.HIT) return true;

          invalidate();
        }

        // Updated even during a pinch so the first drag step after it does not jump.
        mLastTouchX = x;
        mLastTouchY = y;

        break;
      }

      case MotionEvent.ACTION_CANCEL: {
        mActivePointerId = INVALID_POINTER_ID;
        break;
      }
    }
    return handled;
  }

  /**
   * Returns COUNTING for four calls, then evaluates on the fifth and resets the counter. The
   * result is HIT when this call pushed against a border and the summed accepted moves are under 1
   * horizontally and under 10 vertically, for example 0.5 and 4; NOHIT clears the sums.
   */
  private HitCheckStatus checkBigMoves(boolean borderhit) {
    TMLog.ed(getClass(), "checkBigMoves");

    if (touchCounter == 4) {
      touchCounter = 0;

      boolean bigMove = false;
      if (((bigMoveX < 0) ? -bigMoveX : bigMoveX) < 1 && ((bigMoveY < 0) ? -bigMoveY : bigMoveY) < 10) {
        bigMove = true;
      }
      if (bigMove && borderhit) return HitCheckStatus.HIT;

      bigMoveX = 0;
      bigMoveY = 0;
      return HitCheckStatus.NOHIT;
    }
    touchCounter++;

    return HitCheckStatus.COUNTING;
  }

  // This check is called onScale and when moving, so scaleFactor might have changed
  public boolean checkForBorderMove(float dx, float dy) {

    TMLog.ed(getClass(), "checkForBorderMove");
    // The displayed scale, full-visible scale times zoom, decides the content size that must cover
    // the view.
    double scalefactor = mScaleFactor * base_scalefactor;

    // Both axes are checked before combining so each one moves even when the other is blocked.
    boolean horizontalFailed = checkLeftRight(dx, scalefactor);
    boolean verticalFailed = checkTopBottom(dy, scalefactor);

    return verticalFailed || horizontalFailed;
  }

  private boolean checkLeftRight(float dx, double scalefactor) {

    TMLog.ed(getClass(), "checkLeftRight");
    double maxWidth = scalefactor * scrollable.getScaledContentW();

    // The step is accepted when the left edge stays at or left of the view and the right edge
    // stays beyond it. With content 1500 wide in a 1000 view at mPosX -400, dx -50 gives -450 and
    // is accepted, while dx -150 would leave the right edge at 950 and is rejected.
    if ((mPosX + dx) <= 0 && (mPosX + maxWidth + dx) > scrollable.getScaledW()) {
      // In bound, move along.
      bigMoveX += dx;
      mPosX += (dx);
      return false;
    }

    // A rejected nonzero step leaves mPosX unchanged and reports the border hit.
    if (dx != 0) {
      // We're outside bounds.
      return true;
    }

    // With a zero delta an out-of-range position snaps to the right edge; in the example that is
    // -500.
    double posRight = -(maxWidth - scrollable.getScaledW());
    mPosX = (float) posRight; // Right side.
    return false;
  }

  private boolean checkTopBottom(float dy, double scalefactor) {
    TMLog.ed(getClass(), "checkTopBottom");
    double maxHeight = scalefactor * scrollable.getScaledContentH();

    // Same rule vertically: content 2000 high in an 800 view accepts mPosY down to -1200.
    if ((mPosY + dy) <= 0 && (mPosY + maxHeight + dy) > scrollable.getScaledH()) {
      // In bound, move along.
      mPosY += (dy);
      bigMoveY += dy;
      return false;
    }

    if (dy != 0) {
      // We're outside bounds.
      return true;
    }

    // With a zero delta an out-of-range position snaps to the bottom edge.
    double posBottom = -(maxHeight - scrollable.getScaledH());
    mPosY = (float) posBottom; // Bottom side.
    return false;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    TMLog.ed(getClass(), "onLayout");

    final int count = getChildCount();

    for (int i = 0; i < count; i++) {

      final View child = getChildAt(i);

      if (child.getVisibility() != GONE) {

        // Children added through addView are given FrameLayout params, which this cast relies on.
        final LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

        // Each visible child is placed at its margins with margins and size multiplied by the zoom
        // factor.
        final int childleft = (int) (lp.leftMargin * mScaleFactor);
        final int childright = (int) ((lp.leftMargin + child.getMeasuredWidth()) * mScaleFactor);
        final int childtop = (int) (lp.topMargin * mScaleFactor);
        final int childbottom = (int) ((lp.topMargin + child.getMeasuredHeight()) * mScaleFactor);

        child.layout(childleft, childtop, childright, childbottom);
      }
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    TMLog.ed(getClass(), "onDraw");

    final int count = getChildCount();

    for (int i = 0; i < count; i++) {

      final View child = getChildAt(i);

      if (child.getVisibility() != GONE) {

        // A top-left pivot makes the scale grow content to the right and down, so translation
        // alone positions it.
        child.setPivotX(0);
        child.setPivotY(0);

        final float scale = (float) mScaleFactor;

        child.setScaleX(scale);
        child.setScaleY(scale);

        final double finalScale = mScaleFactor * base_scalefactor;

        // The pinch focus as a fraction of the view size, used to keep the same fraction of the
        // overflow in view.
        final float tx = mFocusX / scrollable.getScaledW();
        final float ty = mFocusY / scrollable.getScaledH();

        deltaWidth = (scrollable.getScaledContentW() * finalScale) - scrollable.getScaledW();

        // Content 800 wide in a 1000 view gives -200, so it shifts right by 100 and mPosX resets
        // to 0.
        if (deltaWidth < 0) { // We are small enough to be placed in center horizontal.

          child.setTranslationX((float) -(deltaWidth / 2.0));
          mPosX = 0;
        } else {

          if (mFocusX != -1 && scrollable.isEnableZooming()) {
            // With overflow 500 and a focus at 250 of 1000, tx is 0.25 and mPosX becomes -125.
            mPosX = (float) -deltaWidth * tx;
          }

          child.setTranslationX(mPosX);
        }

        deltaHeight = (scrollable.getScaledContentH() * finalScale) - scrollable.getScaledH();

        if (deltaHeight < 0) { // We are small enough to be placed in center vertical

          child.setTranslationY((float) -(deltaHeight / 2.0));
          mPosY = 0;

        } else {
          // The vertical focus is applied whenever it is set and not at the top edge, independent
          // of the zooming flag.
          if (mFocusY != -1 && ty != 0) mPosY = (float) -deltaHeight * ty;

          child.setTranslationY(mPosY);
        }
      }
    }
  }

  /**
   * Used by double tap before zooming in. The tap is mapped to content coordinates at the current
   * scale, and its fraction of the content height sets the same fraction of the overflow; content
   * 2000 high in a 1000 view with content y 500 gives -250.
   */
  private float getNewPosY(float y) {
    TMLog.ed(getClass(), "getNewPosY");
    double yPosition = getCorrectYFromEvent(y, base_scalefactor * mScaleFactor);
    float ty = (float) yPosition / scrollable.getScaledContentH();

    return ty * (-(scrollable.getScaledContentH() - scrollable.getScaledH()));
  }

  private float getNewPosX(float x) {
    TMLog.ed(getClass(), "getNewPosX");
    double xPosition = getCorrectXFromEvent(x, base_scalefactor * mScaleFactor);
    float tx = (float) xPosition / scrollable.getScaledContentW();
    return tx * (-(scrollable.getScaledContentW() - scrollable.getScaledW()));
  }

  /**
   * Sets the displayed scale to exactly 1; a base of 0.5 gives a zoom of 2.
   */
  private void zoomFullyIn() {
    mScaleFactor = 1.0 / base_scalefactor;
  }

  /**
   * Back to the full-visible scale, the lower clamp used by onScale.
   */
  private void zoomFullyOut() {
    mScaleFactor = 1;
  }

  private int getCorrectYFromEvent(float y, double finalScale) {
    TMLog.ed(getClass(), "getCorrectYFromEvent");
    float checkdelta = 1f;
    // Without zooming, checkdelta stays 1, so the overflow branch is always used.
    if (scrollable.isEnableZooming()) checkdelta = Math.round(deltaHeight / 2.0);

    if (checkdelta > 0f) {
      return (int) Math.round((y - mPosY) / finalScale);
    } else {
      // For content smaller than the view, this removes half the centering gap. For example,
      // deltaHeight -200 gives checkdelta -100, so y 350 maps to 250 / finalScale.
      return (int) Math.round((y + checkdelta) / finalScale);
    }
  }

  private int getCorrectXFromEvent(float x, double finalScale) {

    TMLog.ed(getClass(), "getCorrectXFromEvent");
    float checkdelta = 1f;
    if (scrollable.isEnableZooming()) checkdelta = Math.round(deltaWidth / 2.0);

    if (checkdelta > 0f) {
      // With x 300, mPosX -200 and scale 0.5 this gives content x 1000.
      return (int) Math.round((x - mPosX) / finalScale);
    } else {
      return (int) Math.round((x + checkdelta) / finalScale);
    }

  }

  public void setScrollable(Scrollable scrollable, TwixlReaderAndroidActivity mActivity, float finalScale) {
    TMLog.ed(getClass(), "setScrollable");
    this.scrollable = scrollable;
    // The start position uses the previous zoom factor, 1 on the first call, before mScaleFactor
    // is reset below; a contentX of 120 gives mPosX -120.
    mPosX = -((int) (scrollable.getContentX() * mScaleFactor));
    mPosY = -((int) (scrollable.getContentY() * mScaleFactor));
    // The tiles are laid out at the full-visible scale already: mScaleFactor is the zoom on top
    // of it, 1 fully out and 1 / base_scalefactor at 1:1.
    mScaleFactor = 1;
    base_scalefactor = finalScale;
    // The lower clamp for pinch zoom in onScale.
    mMinScaleFactor = 1;
    invalidate();
  }

  /**
   * Animates an offset over 250 ms by reposting to the handler. Each frame applies the change in
   * eased offset since the last frame, so the steps add up to dx and dy, except any that
   * checkForBorderMove rejects.
   */
  private void scrollBy(final float dx, final float dy) {
    TMLog.ed(getClass(), "scrollBy");
    final double duration = 250;

    final long startTime = System.currentTimeMillis();

    mHandler.post(new Runnable() {

      float old_x = 0.0F;
      float old_y = 0.0F;

      @Override
      public void run() {

        long now = System.currentTimeMillis();
        // Capped at the duration so the last frame lands exactly on the full offset and stops
        // reposting.
        float currentMs = (float) Math.min(duration, now - startTime);
        float x = easeOut(currentMs, dx, (float) duration);
        float y = easeOut(currentMs, dy, (float) duration);
        checkForBorderMove(x - old_x, y - old_y);

        thisView.invalidate();
        invalidate();

        old_x = x;
        old_y = y;

        if (currentMs < duration) {
          mHandler.post(this);
        }
      }
    });
  }

  /**
   * Cancels the async task for PDF content, clears the bitmaps of ImageViews one level inside each
   * RelativeLayout child, then removes all child views.
   */
  public void cleanUp() {

    TMLog.ed(getClass(), "cleanup");
    if (scrollableModel.getFile().endsWith(".pdf")) {
      if (asyncBitmapTask != null) {
        asyncBitmapTask.cancel(true);
        asyncBitmapTask = null;
      }
    }

    for (int i = 0; i < this.getChildCount(); i++) {
      View v = this.getChildAt(i);
      if (v instanceof RelativeLayout) {
        RelativeLayout relativelayout = (RelativeLayout) v;

        for (int x = 0; x < relativelayout.getChildCount(); x++) {
          View v1 = relativelayout.getChildAt(x);
          if (v1 instanceof ImageView) {
            ((ImageView) v1).setImageBitmap(null);
          }
        }
      }
    }

    this.removeAllViews();
    this.removeAllViewsInLayout();
  }

  private float easeOut(float time, float delta, float duration) {
    // Cubic ease-out: 0 at time 0 and delta at the end; halfway through, a delta of 100 gives
    // 87.5.
    return delta * ((time = time / duration - 1) * time * time + 1);
  }

  /**
   * A failed PDF load adds nothing, so only the interactive layer is shown.
   */
  @Override
  public void onBitmapFailed(Exception e, Drawable errorDrawable) {
  }

  @Override
  public void onPrepareLoad(Drawable placeHolderDrawable) {
  }

  /**
   * COUNTING marks calls between the five-call checks in checkBigMoves.
   */
  private enum HitCheckStatus {HIT, NOHIT, COUNTING;}

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      TMLog.ed(getClass(), "onScale");
      if (scrollable.isEnableZooming()) {
        // Each event multiplies in the detector's step factor, then the result is clamped between
        // 1 and the zoom that gives a displayed scale of 1; a base of 0.4 allows up to 2.5.
        mScaleFactor *= detector.getScaleFactor();
        // Don't let the object get too small or too large.
        mScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor, (1.0 / base_scalefactor)));

        //set new zoomlevel
        mFocusX = detector.getFocusX();
        mFocusY = detector.getFocusY();

        // Now handle the movement...
        checkForBorderMove(0, 0); // will clean things up with zooming

        thisView.invalidate();
        invalidate();
      }

      // Returning true makes the detector measure the next step from this event.
      return true;
    }
  }

  private class TapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      TMLog.ed(getClass(), "onDoubleTap");
      if (scrollable.isEnableZooming()) {
        if (doubleTapZoomIn) {
          // Positions are computed from the tap at the current scale before the zoom changes,
          // since the mapping reads mScaleFactor.
          mPosX = getNewPosX(e.getX());
          mPosY = getNewPosY(e.getY());
          zoomFullyIn();
        } else {
          zoomFullyOut();
        }
        doubleTapZoomIn = !doubleTapZoomIn;
        // Clearing the focus keeps onDraw from overriding the position just computed.
        mFocusX = -1;
        mFocusY = -1;
        checkForBorderMove(0, 0);
        invalidate();
      }
      return super.onDoubleTap(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
      TMLog.ed(getClass(), "onSingleTapConfirmed");
      double finalscale = base_scalefactor * mScaleFactor;
      // The tap is converted into content coordinates using the position and deltas from the last
      // draw.
      int actualY = getCorrectYFromEvent(event.getY(), finalscale);
      int actualX = getCorrectXFromEvent(event.getX(), finalscale);
      boolean checkScrollable = mActivity.tapCheckScrollable(scrollable, (RelativeLayout) thisView.findViewWithTag("scrollablecontainer"), actualX, actualY);
      // When the scrollable's own content did not take the tap, the activity gets page
      // coordinates: the global offset, plus the tap, plus the model's position times the scale.
      if (!checkScrollable) {
        mActivity.tapCheck(ReaderApplication.offsetX + event.getX() + scrollableModel.getX() * ReaderApplication.scale, ReaderApplication.offsetY + event.getY() + scrollableModel.getY() * ReaderApplication.scale);
      }
      return true;
    }
  }
}
