/*
 * A WebView subclass that turns on JavaScript, DOM storage, file and content access and
 * multiple-window support. It installs a chrome client that denies geolocation and sends popup
 * windows to the in-app browser activity. Every constructor except the one taking only a Context
 * runs init, which stores the context and applies these settings.
 */
package com.allalin.kiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allalin.kiosk.webview.UIEmbeddedWebbrowserActivity;
import com.allalin.singleissuelibrary.extra.TMLog;

@SuppressLint("NewApi")
public class TMWebview extends WebView {

    public static final String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
    public static final String WEB_BROWSER_STRING = "tp-open-in-web-browser=1";
    public final String TAG = "com.allalin.androidreader.UIBase.webview.TMWebView";
    public static TMWebChromeClient mFullscreenWebChromeClient;
    Context mContext;
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mLayout;
    public static boolean isPlayingFullscreen = false;


    /**
     * Does not call init, so mContext stays null and neither the settings nor the chrome client
     * are applied.
     */
    public TMWebview(Context context) {
        super(context);
    }

    public TMWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built from XML attributes, so no component type is known and null is passed.
        init(context, null);
    }

    public TMWebview(Context context, AttributeSet attrs, int defStyle, Webcomponent type) {
        super(context, attrs, defStyle);
        init(context, type);
    }

    public TMWebview(Context context, AttributeSet attrs, Webcomponent type) {
        super(context, attrs);
        init(context, type);
    }

    public TMWebview(Context context, Webcomponent type) {
        super(context);
        init(context, type);
    }

    /**
     * Stores the context that the chrome client later uses to launch activities, then applies the
     * settings and installs the chrome client.
     */
    public void init(Context context, Webcomponent type) {
        mContext = context;
        initWebSettings();
        setWebChromeClient(new TMWebChromeClient());
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    private void initWebSettings() {
        WebSettings webSettings = getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        // Together with multiple-window support, lets window.open and targeted links reach
        // onCreateWindow instead of loading in this view.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(true);
        // File URLs stay blocked from reaching other origins even though file access itself is on.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportMultipleWindows(true);


        // Debugging of page contents is turned on only for debuggable builds on API 19 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);
        this.setWebChromeClient(new TMWebChromeClient());
    }


    public enum Webcomponent {
        Webviewer, Weboverlay, EmbeddedWebviewer
    }

    /**
     * As an inner class, it reaches the owning view's mContext when starting activities.
     */
    private class TMWebChromeClient extends WebChromeClient {

        private Surface mHolder;
        private LinearLayout mVideoProgressView;


        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");
            // Denies every origin and passes false for retain, so the answer is not remembered and
            // each request is denied again.
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            TMLog.ed(getClass(), "onConsoleMessage");
            // Returning false leaves the message to WebView's default handling after logging.
            return false;
        }


        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
            // The new window's first address, the one the page asked for, opens in the in-app browser.
            WebView newWebView = new WebView(view.getContext());
            // Every load the popup attempts is intercepted: a non-empty URL starts the embedded
            // browser activity with that URL, and returning true stops the popup from loading
            // anything itself.
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView window, String url) {
                    if (!TextUtils.isEmpty(url)) {
                        Intent browserIntent = new Intent(mContext, UIEmbeddedWebbrowserActivity.class);
                        browserIntent.putExtra("url", url);
                        // NEW_TASK lets the activity start from a context that need not be an
                        // Activity.
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(browserIntent);
                    }
                    return true;
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            // Handing the new view back through the transport message completes the popup;
            // returning true tells WebView a window was created.
            resultMsg.sendToTarget();
            return true;
        }

    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * True while mCustomView is set.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }
}
