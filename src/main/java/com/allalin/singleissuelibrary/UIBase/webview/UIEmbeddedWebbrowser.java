package com.allalin.singleissuelibrary.UIBase.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.singleissuelibrary.core.PageInteractiveContent;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;

/**
 * The reader's own browser, the root of R.layout.embedded_webview: a web page over the whole
 * reader with a bar whose Done button closes it, shows the top bar again and restarts the page's
 * autoplay.
 */
public class UIEmbeddedWebbrowser extends RelativeLayout {

    public UIEmbeddedWebbrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attendWebviewer(final TwixlReaderAndroidActivity activity, String url) {
        TMLog.ed(getClass(), "attendWebviewer");
        final WebView webview = (WebView) findViewById(R.id.wvEmbedded);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ((TextView) findViewById(R.id.tvWebviewTitle)).setText(view.getTitle());
            }
        });
        webview.loadUrl(TMFile.getWebviewUrl(url));

        findViewById(R.id.bWebviewDone).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.loadUrl("about:blank");
                ((ViewGroup) getParent()).removeView(UIEmbeddedWebbrowser.this);
                activity.mEmbeddedWebview = null;
                activity.EmbeddedWebviewerShown = false;
                activity.topbarShow();
                RelativeLayout container = activity.getInteractiveContainer();
                if (container instanceof PageInteractiveContent) {
                    ((PageInteractiveContent) container).runAutoPlay(false);
                } else if (container instanceof LongpageInteractiveContainer) {
                    ((LongpageInteractiveContainer) container).runAutoPlay(false);
                }
            }
        });
    }
}
