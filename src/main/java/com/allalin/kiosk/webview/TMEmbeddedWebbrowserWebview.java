/*
 * A WebView that builds its own container. init inflates html5_layout into a new FrameLayout,
 * places itself in main_content, configures settings and clients, loads the URL resolved by
 * TMFile.getWebviewUrl, and sizes itself to the screen. Callers show getLayout(), not the view
 * itself. Navigation callbacks keep the optional back, forward and refresh buttons in step with
 * the page history. The context must be an Activity because init casts it, and the one-argument
 * constructor does not call init.
 */
package com.allalin.kiosk.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.kiosk.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.UIBase.webview.UIWebview;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Webviewer;

@SuppressLint("NewApi")
public class TMEmbeddedWebbrowserWebview extends WebView {

	/**
	 * Read by the edge-drag check in initOnTouchListener.
	 */
	private int currentScrollY;
	private int currentScrollX;
	public String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
	public MyWebChromeClient mFullscreenWebChromeClient;
	private int POPUP_SPEED = 300;
	Activity mActivity;
	private Context mContext;
	private FrameLayout mLayout;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private ImageButton bNext;
	private ImageButton bGoBack;
	private ImageButton bRefresh;
	private String mUrl;
	private Webviewer mWebviewModel;

	public TMEmbeddedWebbrowserWebview(Context context) {
		super(context);
	}

	public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, (Activity) context);
	}

	public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init(context, (Activity) context);
	}

	/**
	 * Stores the model, URL and buttons before init, because init loads mUrl, the settings read
	 * mWebviewModel, and the client callbacks read the buttons. Any button may be null.
	 */
	public TMEmbeddedWebbrowserWebview(Context context, Webviewer webviewer, String url, ImageButton bNext, ImageButton bGoBack, ImageButton bRefresh) {
		super(context);
		this.mWebviewModel = webviewer;
		this.mUrl = url;
		this.bNext = bNext;
		this.bGoBack = bGoBack;
		this.bRefresh = bRefresh;
		init(context, (Activity) context);
	}

	/**
	 * On phones the height subtracts two toolbar heights and on tablets one. For example, with a
	 * screen height of 1920 and a toolbar of 112, the view is 1696 tall on a phone and 1808 on a
	 * tablet.
	 */
	private void init(Context context, final Activity activity) {
		TMLog.ed(getClass(), "init");
		this.mContext = context;
		this.mActivity = (Activity) mContext;
		mLayout = new FrameLayout(context);

		// Inflated with no parent and then added to mLayout with MATCH_PARENT, so mLayout is the
		// outer root that callers attach.
		FrameLayout webkit = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.html5_layout, null);
		FrameLayout browserFrameLayout = webkit.findViewById(R.id.main_content);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mLayout.addView(webkit, layoutParams);

		initWebSettings();
		initWebviewClient();
		setWebChromeClient(new MyWebChromeClient());

		browserFrameLayout.addView(this);

		getSettings().setLoadWithOverviewMode(true);

		// A WebView holds only one WebViewClient, so this client replaces the one set in
		// initWebviewClient and is the one that routes navigation.
		this.setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				TMLog.ed(getClass(), "shouldOverrideUrlLoading");
				// Links into the bundled webkit assets are swallowed: returning true means nothing
				// loads.
				if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) {
					return true;
				} else if (url.startsWith("mailto:")) {
					ActivityLauncher.launchMail(mActivity, url);
					return true;
				} else if (url.startsWith("tel:") || url.startsWith("callto:")) {
					ActivityLauncher.launchCall(mActivity, url);
					return true;
				} else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
					ActivityLauncher.launchBrowser(mActivity, url);
					return true;
				} else {
					// A URL with no scheme, such as "page.html", gives a null scheme. The
					// comparison then throws, and the exception is logged and loading falls
					// through to loadUrl.
					try {
						Uri uri = Uri.parse(url);
						if (uri.getScheme().equalsIgnoreCase("fb") || uri.getScheme().equalsIgnoreCase("facebook")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							mActivity.startActivity(intent);
							return true;
						}
					} catch (Exception e) {
						TMLog.e(getClass(), e);
					}
					view.loadUrl(url);
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// All buttons stay disabled while a page loads. onPageFinished re-enables back and
				// forward only when the history allows them.
				TMLog.ed(getClass(), "onPageStarted");
				if (bGoBack != null)
					bGoBack.setEnabled(false);
				if (bNext != null)
					bNext.setEnabled(false);
				if (bRefresh != null)
					bRefresh.setEnabled(false);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				TMLog.ed(getClass(), "onPageFinished");
				if (bGoBack != null)
					bGoBack.setEnabled(view.canGoBack());
				if (bNext != null)
					bNext.setEnabled(view.canGoForward());
				if (bRefresh != null)
					bRefresh.setEnabled(true);
			}
		});

		String webviewurlPath = TMFile.getWebviewUrl(mUrl);
		this.loadUrl(webviewurlPath);

		// get toolbarhight
		int toolbarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.toolbar_height);

		// get a correct size for the webview considering the screen
		if (!mActivity.getResources().getBoolean(R.bool.isTablet))
			this.setLayoutParams(new FrameLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height - toolbarHeight * 2));
		else
			this.setLayoutParams(new FrameLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height - toolbarHeight));
	}

	@SuppressWarnings("deprecation")
	private void initWebviewClient() {
		TMLog.ed(getClass(), "initWebviewClient");

		this.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				try {
					Uri uri = Uri.parse(url);
					// Uses case-sensitive scheme matching, unlike the routing installed in init.
					if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mActivity.startActivity(intent);
						return false;
					}

				} catch (Exception e) {
					TMLog.e(getClass(), e);
				}
				view.loadUrl(url);
				return false;
			}
		});
	}

	/**
	 * Requires mWebviewModel to be set. Without user interaction allowed, it does nothing.
	 */
	public void initOnTouchListener() {
		TMLog.ed(getClass(), "initOnTouchListener");
		if (mWebviewModel.isUserInteractionAllowed()) {
			// swipe detector that reports left/up drags at the content edge; it is not attached to the view
			new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// distanceX is the previous X minus the current X, so a negative value is a
					// rightward drag. Example: with currentScrollX 0 and distanceX -12 the result
					// is true, meaning a drag toward the start while already at the left edge.
					return ((currentScrollX == 0 && (distanceX < 0)) || (currentScrollY == 0 && (distanceY < 0)));
				}
			});
		}
	}

	/**
	 * Enables JavaScript, DOM storage, databases, popups and file and content access, while
	 * universal access from file URLs stays off. Reads mWebviewModel, so it needs the model to be
	 * set first.
	 */
	@SuppressWarnings("deprecation")
	private void initWebSettings() {
		WebSettings webSettings = getSettings();

		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setSaveFormData(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setDatabaseEnabled(true);
		webSettings.setSupportMultipleWindows(true);

		// Remote content debugging is switched on only for debuggable builds on KitKat or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			TMEmbeddedWebbrowserWebview.setWebContentsDebuggingEnabled(true);
		}

		setWebChromeClient(new MyWebChromeClient());

		// scale the content to fit the webview
		if (mWebviewModel.isScaleToFit()) {
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}
	}

	public FrameLayout getLayout() {
		return this.mLayout;
	}

	/**
	 * Lazily inflates the video progress view once and reuses it. Page titles go to the activity
	 * and to the tvWebviewTitle view in the layout holding this browser.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private LinearLayout mVideoProgressView;
		private Surface mHolder;

		@Override
		public View getVideoLoadingProgressView() {
			TMLog.ed(getClass(), "getVideoLoadingProgressView");
			if (mVideoProgressView == null) {

				mVideoProgressView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.html5_video_loading_progres, null);

			}
			return mVideoProgressView;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			TMLog.ed(getClass(), "onReceivedTitle");
			((Activity) mContext).setTitle(title);

			// Assumes mLayout's parent is a RelativeLayout. Before mLayout is attached the parent
			// is null, so only the activity title is set.
			RelativeLayout browserLayout = (RelativeLayout) getLayout().getParent();
			if (browserLayout == null)
				return;

			final TextView titleView = browserLayout.findViewById(R.id.tvWebviewTitle);

			if (titleView != null) {
				titleView.setText(title);
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			return super.getDefaultVideoPoster();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");
			// Geolocation is always denied and the answer is not retained, so the page is asked
			// again on its next request.
			callback.invoke(origin, false, false);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cmd) {
			TMLog.ed(getClass(), "onConsoleMessage");
			// Returning false leaves console messages to the WebView's default handling.
			return false;
		}
	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		TMLog.ed(getClass(), "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCustomViewCallback != null) {
				mCustomViewCallback.onCustomViewHidden();
				return true;
			} else if (mCustomView == null && canGoBack()) {

				// BACK BUTTON FROM SOFTWARE | HARDWARE
				goBack();
				return true;
			}
		}
		try {
			return super.onKeyDown(keyCode, event);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Clears the view and loads about:blank, replacing the current page with an empty one.
	 */
	public void unloadWebview() {
		TMLog.ed(getClass(), "unloadWebview");
		clearView();
		loadUrl("about:blank");
	}
}
