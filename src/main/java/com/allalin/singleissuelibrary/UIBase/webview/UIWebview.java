/*
 * Provides the WebView used for webviewers and weboverlays: it wraps itself in an inflated HTML5
 * frame, loads the model's URL, and routes every link through its own dispatch. Link handling
 * sends PDFs, marked browser links, tp-links, Facebook schemes, mail and phone links to the
 * activity or system, and loads the rest in this view. While a page loads, a progress-bar cover is
 * added to the shared interactive container under a tag built from this view's id. That cover is
 * removed again when the page finishes. Touch handling decides when to lock parent views so that
 * holding or double-tapping in one place lets the page take the gesture. MyWebChromeClient moves
 * HTML5 full-screen video into mCustomViewContainer and back.
 */
package com.allalin.singleissuelibrary.UIBase.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.TWXViewHelper;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Webviewer;
import com.allalin.singleissuelibrary.util.DeviceUtil;
import com.allalin.singleissuelibrary.util.PdfUtil;
import com.allalin.singleissuelibrary.util.TpLinkUtil;

/**
 * The WebView component for normal webviewers and weboverlays.
 */
@SuppressLint("NewApi")
public class UIWebview extends WebView {
    /**
     * Query markers checked with contains anywhere in a link; a match skips tp-link and inline
     * handling.
     */
    public static String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
    public static String WEB_BROWSER_STRING = "tp-open-in-web-browser=1";
    TwixlReaderAndroidActivity mActivity;
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mLayout;
    private MyWebChromeClient mWebChromeClient;
    private Context mContext;
    private Webviewer mWebviewModel;
    /**
     * Milliseconds from the last release within which a new press re-locks at once if the previous
     * gesture had locked.
     */
    private int timeBetween = 500;
    /**
     * Milliseconds a press must last, while staying in the touch area, before parents are locked.
     */
    private int timeOverArea = 250;
    /**
     * Debug switch for onDraw; nothing shown here sets it to true.
     */
    private boolean isDrawMode = false;
    private boolean isRequestDisallow = false;
    /**
     * State of the lock at the end of the previous gesture, read by the double-press check in
     * onTouchEvent.
     */
    private boolean wasRequestDisallow = isRequestDisallow;
    /**
     * Half the side of the square around the press point, in pixels; only the model constructor
     * sets it, so the other constructors leave it 0.
     */
    private int touchArea;
    private float startX = 0, startY = 0;
    /**
     * Holds the time of the last press or release; null until the first event, which keeps the
     * timing checks off.
     */
    private Long startTime = null;

    private RelativeLayout interactiveContainer;

    public UIWebview(Context context) {
        super(context);
    }

    /**
     * Views built from attributes have no Webviewer model, so init stops after setting up the
     * layout and settings and loads nothing.
     */
    public UIWebview(Context context, AttributeSet attrs, RelativeLayout interactiveContainer) {
        super(context, attrs);
        this.init(context, (TwixlReaderAndroidActivity) context, interactiveContainer);
    }

    public UIWebview(Context context, AttributeSet attrs, int defStyle, RelativeLayout interactiveContainer) {
        super(context, attrs, defStyle);
        this.init(context, (TwixlReaderAndroidActivity) context, interactiveContainer);
    }

    public UIWebview(Context context,
                     Webviewer webviewModel,
                     RelativeLayout container,
                     FrameLayout mCustomViewContainer) {
        super(context);

        this.mWebviewModel = webviewModel;
        // 90 dp turned into pixels, e.g. 180 px at density 2, so the lock area feels the same on
        // every screen.
        this.touchArea = (int) Math.floor(90 * context.getResources().getDisplayMetrics().density);
        // Must be set before init because MyWebChromeClient adds full-screen video views to this
        // container.
        this.mCustomViewContainer = mCustomViewContainer;
        this.init(context, (TwixlReaderAndroidActivity) context, container);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the touch area
        if (isDrawMode) {
            Paint mRectPaint = new Paint();
            if (isRequestDisallow) {
                mRectPaint.setColor(Color.argb(125, 0, 255, 0));
            } else {
                mRectPaint.setColor(Color.argb(125, 255, 0, 0));
            }
            Rect rect = new Rect((int) startX - touchArea, (int) startY - touchArea, (int) startX + touchArea, (int) startY + touchArea);
            canvas.drawRect(rect, mRectPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On a press, record where it began; if it comes within timeBetween of the last release
        // and that gesture had locked, lock at once so a double press keeps scrolling inside the
        // page.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();

            if (startTime != null && (event.getEventTime() - startTime) < timeBetween) {
                if (wasRequestDisallow) {
                    TWXViewHelper.requestDisallowViews(this, true);
                    isRequestDisallow = true;
                }
            }
            //save time of press
            startTime = event.getEventTime();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Remember whether this gesture locked, then clear the lock so the next gesture starts
            // unlocked.
            wasRequestDisallow = isRequestDisallow;
            //reset
            isRequestDisallow = false;

            //reset timer
            startTime = event.getEventTime();
        }

        //over this time, we lock
        if (startTime != null && (event.getEventTime() - startTime) > timeOverArea && !isRequestDisallow) {
            if (isBetween(event.getX(), startX, touchArea) && isBetween(event.getY(), startY, touchArea)) {
                TWXViewHelper.requestDisallowViews(this, true);
                isRequestDisallow = true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * For the non-negative view coordinates used here, true when x lies within p of f on either
     * side, e.g. f 100, p 180 accepts 0 to 280.
     */
    private boolean isBetween(float x, float f, float p) {
        return (Math.abs(x) <= (Math.abs(f) + p) && x >= (Math.abs(f) - p));
    }

    /**
     * Dispatches a link and always returns true, so the WebView never loads the URL on its own;
     * pages shown here are loaded by the explicit loadUrl calls. The first match wins, in the
     * order below.
     */
    private boolean loadUrl(String url, boolean externalOpenInline) {
        if (url.endsWith(".pdf")) {
            // Spaces are encoded as %20 before the URL goes to the PDF handler.
            PdfUtil.handlePdf(this.mActivity, url.replace(" ", "%20"));
        } else if (url.contains(EXTERNAL_BROWSER_STRING)) {
            ActivityLauncher.launchBrowser(mActivity, url);

        } else if (url.contains(WEB_BROWSER_STRING)) {
            this.mActivity.doWeblink(url);
        } else {
            if (TpLinkUtil.tpLinkDetect(this.mActivity, url)) {
                // handled as a tp-link
                return true;
            }
            try {
                // A URL without a scheme makes getScheme return null; the exception is logged and
                // the link continues to the inline checks.
                final Uri uri = Uri.parse(url);
                if (uri.getScheme().equalsIgnoreCase("fb") || uri.getScheme().equalsIgnoreCase("facebook")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    this.mActivity.startActivity(intent);
                    return true;
                }
            } catch (Exception ex) {
                TMLog.e(getClass(), ex);
            }

            // When the model opens links inline, mail and phone links go to the system and every
            // other link replaces this page, with cookies flushed after the load starts.
            if (this.mWebviewModel.isOpenLinksInline()) {
                if (url.startsWith("mailto:")) {
                    ActivityLauncher.launchMail(mActivity, url);
                } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
                    ActivityLauncher.launchCall(mActivity, url);
                } else {
                    this.loadUrl(url);
                    CookieSyncManager.getInstance().sync();
                }
            } else {
                // Without inline mode, the flag chooses between a full-screen embedded browser and
                // loading in this view.
                if (externalOpenInline) {
                    this.loadInlineWebviewer(this.mActivity, url);
                } else {
                    this.loadUrl(url);
                }
            }
        }
        return true;
    }

    private void init(Context context, TwixlReaderAndroidActivity webviewerActivity, RelativeLayout interactiveContainer) {
        // Layout
        TMLog.ed(getClass(), "init");
        this.mContext = context;
        // The context must be a TwixlReaderAndroidActivity; any other context fails this cast.
        this.mActivity = (TwixlReaderAndroidActivity) mContext;
        this.interactiveContainer = interactiveContainer;

        //register scrollview
        mActivity.getScrollView(ReaderApplication.currentArticle);

        // mLayout is what callers add to their layouts, through getLayout, while this view sits
        // inside the inflated main_content frame.
        mLayout = new FrameLayout(this.mContext);

        // Layout infalter
        LayoutInflater inflater = LayoutInflater.from(this.mActivity);

        //overlay for html5 player
        FrameLayout html5Layout = (FrameLayout) inflater.inflate(R.layout.html5_layout, null);
        FrameLayout mainContent = html5Layout.findViewById(R.id.main_content);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(html5Layout, params);

        // Settings come before setting the chrome client because initWebSettings may set its own
        // geolocation client, which the next line replaces.
        this.initWebSettings();

        mWebChromeClient = new MyWebChromeClient();
        this.setWebChromeClient(mWebChromeClient);

        mainContent.addView(this);

        // Built from attributes, there is no webviewer to load: the view stays a plain web view.
        if (mWebviewModel == null) {
            return;
        }

        String webviewUrl = TMFile.getWebviewUrl(mWebviewModel.getUrl());

        // This webviewer should only be shown when assets are online
        if (webviewerActivity.connectionNeededUrl(webviewUrl)) {
            // Offline and needing the network, init returns before an id, a load or a
            // WebViewClient is set, so the view stays blank.
            if (!Util.hasNetworkConnection(webviewerActivity)) {
                return;
            }
        }

        // generate a new id
        int random_id = (int) (Math.random() * 1000000);
        this.setId(random_id);
        // The tag holds the model's Y position for other code reading it.
        this.setTag(this.mWebviewModel.getY());
        webviewerActivity.visibleloadings.add(this.getId());
        this.loadUrl(webviewUrl);

        // enable cookies
        CookieSyncManager.createInstance(webviewerActivity);
        CookieSyncManager.getInstance().startSync();

        // Cleared before the load and set true in onPageFinished, so the model shows whether the
        // first load has ended.
        this.mWebviewModel.setFirsttimeloadedcomplete(false);

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TMLog.ed(getClass(), "shouldOverrideUrlLoading");
                // Only the built-in webkit asset URLs are answered with true and no action; every
                // other link goes to the dispatch above.
                if (!url.startsWith("file:///android_asset/webkit/") && !url.startsWith("file://android_asset/webkit/")) {
                    return loadUrl(url, false);
                } else {
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView webview, String url) {
                TMLog.ed(getClass(), "onPageFinished");
                mWebviewModel.setFirsttimeloadedcomplete(true);
                // Removes every cover tagged for this view; the index steps back after a removal
                // because the next child moves into the freed slot.
                for (int i = 0; i < interactiveContainer.getChildCount(); ++i) {
                    View currentChild = interactiveContainer.getChildAt(i);
                    if (currentChild.getTag() != null && currentChild.getTag().equals("webview" + webview.getId())) {
                        interactiveContainer.removeView(currentChild);
                        --i;
                    }
                }
                View protectioncover = interactiveContainer.findViewWithTag("webview" + webview.getId());
                interactiveContainer.removeView(protectioncover);
            }

            @Override
            public void onPageStarted(WebView webview, String url, Bitmap bitmap) {
                TMLog.ed(getClass(), "onPageStarted");
                // A cover is added only when the model asks for a loading indicator and this
                // view's id is in the activity's visibleloadings list.
                if (mWebviewModel.isShowLoadingIndicator()) {
                    if (mActivity.visibleloadings.contains(webview.getId())) {

                        RelativeLayout protectioncover = new RelativeLayout(mActivity);
                        protectioncover.setTag("webview" + webview.getId());

                        ProgressBar pb = new ProgressBar(mActivity);
                        int x = (int) Math.round(mWebviewModel.getX() * ReaderApplication.scale);
                        int y = (int) Math.round(mWebviewModel.getY() * ReaderApplication.scale);
                        int w = (int) Math.round(mWebviewModel.getW() * ReaderApplication.scale);
                        int h = (int) Math.round(mWebviewModel.getH() * ReaderApplication.scale);
                        // The spinner is 20 by 20 px and its margins are the centre minus 10. For
                        // example, x 100, y 50, w 200, h 100 at scale 1 gives margins 190 and 90.
                        RelativeLayout.LayoutParams pb_params = new RelativeLayout.LayoutParams(20, 20);
                        // set loading animation in the middle of the webviewer area
                        pb_params.setMargins((x + (w / 2)) - 10, (y + (h / 2)) - 10, 0, 0);
                        protectioncover.addView(pb, pb_params);

                        // The cover is added on top of the interactive container, so it also sits
                        // over anything added there before it.
                        interactiveContainer.addView(protectioncover);
                    }
                }
            }

        });

        // make it transparent when it should be transparent
        if (this.mWebviewModel.isTransparent()) {
            // A colour value of 0 is fully transparent, so the page behind the webviewer shows
            // through.
            this.setBackgroundColor(0);
        }

        //register scrollview
        webviewerActivity.getScrollView(ReaderApplication.currentArticle);

        // The model's scrollbar flag applies to both directions.
        this.setVerticalScrollBarEnabled(this.mWebviewModel.isShowScrollbars());
        this.setHorizontalScrollBarEnabled(this.mWebviewModel.isShowScrollbars());
    }

    private void initWebSettings() {
        TMLog.ed(getClass(), "initWebSettings");
        WebSettings webSettings = this.getSettings();
        // Built-in pinch zoom is on while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 17) {
            // Lets media start without a tap, on API 17 and above where the setting exists.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (DeviceUtil.hasGPSSupport(this.mActivity)) {
            // Geolocation is enabled only on devices with GPS, but every prompt is answered with a
            // denial that is not remembered; MyWebChromeClient, set afterwards in init, also
            // denies.
            webSettings.setGeolocationEnabled(true);
            this.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    callback.invoke(origin, false, false);
                }
            });
        }
        webSettings.setDomStorageEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Wide viewport with overview mode lays the page out at its own width and zooms out to fit
        // the view.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Chrome dev tools
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Allows remote debugging of web content on API 19 and above; this is a static setting
            // and covers every WebView in the app.
            this.setWebContentsDebuggingEnabled(true);
        }
    }

    public FrameLayout getLayout() {
        return this.mLayout;
    }

    /**
     * True while HTML5 full-screen video is shown in the custom view container.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TMLog.ed(getClass(), "onKeyDown");
        try {
            // Back first closes full-screen video, then steps back in page history; otherwise the
            // key goes to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mCustomViewCallback != null) {
                    mCustomViewCallback.onCustomViewHidden();
                    return true;
                } else if (mCustomView == null && this.canGoBack()) {
                    this.goBack();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        } catch (Exception ex) {
            // Any exception during back handling is swallowed and the key is reported as not
            // handled.
            return false;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //clear all loading,
        this.loadUrl("about:blank");
    }

    public void unloadWebview() {
        TMLog.ed(getClass(), "unloadWebview");
        // load e.g. about:blank (emtpy html page)
        this.loadUrl("about:blank");
    }

    /**
     * Webclient which is responsible for html5 custom view (fullscreen video).
     */
    private class MyWebChromeClient extends WebChromeClient {
        private LinearLayout mVideoProgressView;

        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            TMLog.ed(getClass(), "onShowCustomView");

            // Hidden before the check, so a second full-screen request also leaves this view
            // hidden.
            setVisibility(View.GONE);

            if (mCustomView != null) {
                // Only one custom view at a time: a second one is refused by telling its callback
                // it is hidden.
                callback.onCustomViewHidden();
                return;
            }

            // The cast throws if the video view is not a FrameLayout; the result is not used
            // afterwards.
            FrameLayout frame = (FrameLayout) view;

            mCustomView = view;

            setVisibility(View.GONE);

            mCustomViewContainer.setVisibility(View.VISIBLE);
            mCustomViewContainer.addView(view);

            // Stored so the back key and onHideCustomView can tell the page the video has left
            // full screen.
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            TMLog.ed(getClass(), "onHideCustomView");
            if (mCustomView == null) {
                return;
            }

            mCustomView.setVisibility(View.GONE);

            // Undoes onShowCustomView in reverse: remove the video view, hide the container,
            // notify the page, then show this view again.
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;

            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;

            setVisibility(View.VISIBLE);
        }

        @Override
        public View getVideoLoadingProgressView() {
            TMLog.ed(getClass(), "getVideoLoadingProgressView");
            // Inflated once and reused for every video that shows a loading view.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView =
                        (LinearLayout) inflater.inflate(R.layout.html5_video_loading_progres, null);
            }

            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String taskTitle) {
            // set current activity's task title
            TMLog.ed(getClass(), "onReceivedTitle");
            // Page titles become the activity title, which needs mContext to be an Activity.
            Activity activity = (Activity) mContext;
            activity.setTitle(taskTitle);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage console) {
            TMLog.ed(getClass(), "onConsoleMessage");
            // Returning false leaves console messages to the default WebView logging.
            return false;
        }
    }

    private void loadInlineWebviewer(TwixlReaderAndroidActivity context, String url) {
        TMLog.ed(getClass(), "loadInlineWebviewer");

        // This webviewer should only be shown when assets are online
        if (context.connectionNeededUrl(url)) {
            if (!Util.hasNetworkConnection(context)) {
                return;
            }
        }
        context.topbarHideEverything();
        // The embedded browser fills the screen on the shared root and is brought to front so it
        // covers the reader.
        context.mEmbeddedWebview = (UIEmbeddedWebbrowser) LayoutInflater.from(context).inflate(R.layout.embedded_webview, null);
        context.mEmbeddedWebview.attendWebviewer(context, url);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
        TwixlReaderAndroidActivity.root.addView(context.mEmbeddedWebview, params);

        TwixlReaderAndroidActivity.root.bringChildToFront(context.mEmbeddedWebview);

        // Marks the embedded browser as shown and stops autoplay so pages do not advance under it.
        context.EmbeddedWebviewerShown = true;
        context.stopAutoPlay();
    }
}
