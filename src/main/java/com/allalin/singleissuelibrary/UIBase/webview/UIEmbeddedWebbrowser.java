/*
 * Lays the in-reader browser over the activity, and onClick undoes it. attendWebviewer must run on
 * the inflated layout, since it looks up the done button and the rlWebviewer container by id.
 * While the browser is open the activity's mEmbeddedWebview and EmbeddedWebviewerShown describe
 * it, and onClick clears both.
 */
package com.allalin.singleissuelibrary.UIBase.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.kiosk.webview.TMEmbeddedWebbrowserWebview;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.singleissuelibrary.core.PageInteractiveContent;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Webviewer;

/**
 * The in-reader browser (layout embedded_webview): the store's browser bar and web view, over the
 * whole reader. Its done button closes it and gives the reader back its top bar and autoplay.
 */
public class UIEmbeddedWebbrowser extends RelativeLayout implements View.OnClickListener {
    private TwixlReaderAndroidActivity mActivity;
    private TMEmbeddedWebbrowserWebview webview;

    public UIEmbeddedWebbrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a fresh Webviewer with interaction allowed and passes null for the web view's last
     * three arguments. Calling this twice adds a second web view to the container.
     */
    public void attendWebviewer(TwixlReaderAndroidActivity activity, String url) {
        TMLog.ed(getClass(), "attendWebviewer");
        this.mActivity = activity;
        findViewById(R.id.bWebviewDone).setOnClickListener(this);
        Webviewer webviewer = new Webviewer();
        webviewer.setUserInteractionAllowed(true);
        webview = new TMEmbeddedWebbrowserWebview(activity, webviewer, url, null, null, null);
        ((RelativeLayout) findViewById(R.id.rlWebviewer)).addView(webview.getLayout());
    }

    @Override
    public void onClick(View v) {
        TMLog.ed(getClass(), "onClick");
        // The web view is unloaded before the browser leaves the root view, and then the reader's
        // state is restored. A container of neither type starts no autoplay.
        webview.unloadWebview();
        TwixlReaderAndroidActivity.root.removeView(this);
        mActivity.mEmbeddedWebview = null;
        mActivity.EmbeddedWebviewerShown = false;
        mActivity.topbarShow();
        RelativeLayout container = mActivity.getInteractiveContainer();
        if (container instanceof PageInteractiveContent) {
            ((PageInteractiveContent) container).runAutoPlay(false);
        } else if (container instanceof LongpageInteractiveContainer) {
            ((LongpageInteractiveContainer) container).runAutoPlay(false);
        }
    }
}
