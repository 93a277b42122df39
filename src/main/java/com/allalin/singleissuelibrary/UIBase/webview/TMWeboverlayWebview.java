/*
 * Wraps the page-link client that UIWebview installs, so a progress dialog covers each page load
 * of a web overlay. The constructor writes the action's URL into the caller's Webviewer inside the
 * super call, so the base view starts on that URL. The dialog is stored only after super returns.
 * The wrapper reads the progressDialog field when page events fire, not when it is built, so it
 * still reaches the dialog if the base constructor installs the client first.
 */
package com.allalin.singleissuelibrary.UIBase.webview;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.CloseableUIView;
import com.allalin.singleissuelibrary.model.Action;
import com.allalin.singleissuelibrary.model.Webviewer;

/**
 * The web view of a web overlay: a UIWebview on the overlay action's URL, with its links and
 * full-screen video, that shows the progress dialog while a page loads. The overlay's close view
 * closes it.
 */
public class TMWeboverlayWebview extends UIWebview {
    private ProgressDialog progressDialog;

    public TMWeboverlayWebview(TwixlReaderAndroidActivity context, Webviewer webviewer, Action action, ProgressDialog progressDialog, CloseableUIView closeview, FrameLayout customViewContainer) {
        // The overlay shows no loading cover, so its web view gets a container of its own.
        super(context, withUrl(webviewer, action.getUrl()), new RelativeLayout(context), customViewContainer);
        this.progressDialog = progressDialog;
    }

    /**
     * Changes the given Webviewer rather than copying it. It returns the same object so the URL
     * can be set within the argument list of super(...), where no statement may run first.
     */
    private static Webviewer withUrl(Webviewer webviewer, String url) {
        webviewer.setUrl(url);
        return webviewer;
    }

    /**
     * UIWebview's client handles the links; this one also shows the dialog while a page loads.
     */
    @Override
    public void setWebViewClient(final WebViewClient client) {
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Link decisions stay with the wrapped client, so the base view's handling of
                // links is unchanged.
                return client.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onPageStarted(view, url, favicon);
                // A blank page shows no dialog, while onPageFinished dismisses the dialog for
                // every URL, this one included.
                if (!url.equals("about:blank")) {
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(view, url);
                progressDialog.dismiss();
            }
        });
    }
}
