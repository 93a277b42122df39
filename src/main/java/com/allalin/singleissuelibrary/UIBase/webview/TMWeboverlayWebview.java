package com.allalin.singleissuelibrary.UIBase.webview;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.CloseableUIView;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Action;
import com.allalin.singleissuelibrary.model.Webviewer;
import com.allalin.singleissuelibrary.util.TpLinkUtil;

/**
 * The web view of a web overlay. It loads the page of the overlay's action with the progress
 * dialog up until the page has loaded, hands mail, phone and tp- links on, and plays an HTML5 video
 * full screen in the reader's custom view container, the close button hidden meanwhile.
 */
public class TMWeboverlayWebview extends WebView {

    private final FrameLayout layout;

    public TMWeboverlayWebview(final TwixlReaderAndroidActivity activity, Webviewer webviewer, Action action, final ProgressDialog progressDialog,
                               final CloseableUIView closeview, final FrameLayout customViewContainer) {
        super(activity);
        TMLog.ed(getClass(), "TMWeboverlayWebview");
        layout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.html5_layout, null);
        ((FrameLayout) layout.findViewById(R.id.main_content)).addView(this);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    ActivityLauncher.launchMail(activity, url);
                    return true;
                }
                if (url.startsWith("tel:") || url.startsWith("callto:")) {
                    ActivityLauncher.launchCall(activity, url);
                    return true;
                }
                return TpLinkUtil.tpLinkDetect(activity, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });

        setWebChromeClient(new WebChromeClient() {
            private View customView;

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                customView = view;
                customViewContainer.addView(view);
                customViewContainer.setVisibility(View.VISIBLE);
                closeview.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onHideCustomView() {
                customViewContainer.removeView(customView);
                customViewContainer.setVisibility(View.GONE);
                closeview.setVisibility(View.VISIBLE);
            }
        });

        progressDialog.show();
        loadUrl(TMFile.getWebviewUrl(action.getUrl()));
    }

    public View getLayout() {
        return layout;
    }
}
