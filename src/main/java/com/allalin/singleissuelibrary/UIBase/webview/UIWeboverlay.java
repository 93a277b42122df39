/*
 * Builds a layer that covers the reader screen, shows a web page inside a popup rectangle taken
 * from an Action, and adds a close control on top. The constructor scales the action's popup
 * geometry by ReaderApplication.scale, or uses the whole screen when the scaled origin is 0,0. It
 * hands a shared ProgressDialog and the CloseableUIView to the TMWeboverlayWebview and stores that
 * web view on the activity as mWeboverlay. A tap that reaches the layer itself, outside anything
 * that consumes it, ends in a click on the close view. cleanup blanks the page.
 */
package com.allalin.singleissuelibrary.UIBase.webview;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.singleissuelibrary.Analytics;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.CloseableUIView;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Action;
import com.allalin.singleissuelibrary.model.Webviewer;

public class UIWeboverlay extends RelativeLayout {

    ScrollView scrollview;
    TMWeboverlayWebview webview;
    CloseableUIView closeview;

    public UIWeboverlay(final TwixlReaderAndroidActivity context, final Action action, final boolean overlay_audiobar_visible, final int marginTop) {
        super(context);
        TMLog.ed(UIWeboverlay.class, "createWebOverlay");
        // Keeps the current article's scroll view so the touch listener can stop it from taking
        // gestures aimed at this layer.
        scrollview = context.getScrollView(ReaderApplication.currentArticle);
        Resources res = context.getResources();

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(res.getString(R.string.loadingpage));
        progressDialog.setCancelable(true);

        // Popup values are in layout units and are truncated to ints after scaling, e.g. popupX
        // 100 at scale 1.5 gives 150 px.
        int weboverlay_spec_x = (int) (ReaderApplication.scale * action.getPopupX());
        int weboverlay_spec_y = (int) (ReaderApplication.scale * action.getPopupY());
        int webview_width = (int) (ReaderApplication.scale * action.getPopupW());
        int webview_height = (int) (ReaderApplication.scale * action.getPopupH());

        //check if we need to go full screen.
        if (weboverlay_spec_x == 0 && weboverlay_spec_y == 0) {
            // Both origins must be 0 after truncation, so popupX 0.4 at scale 1 also counts as
            // full screen, whatever width and height the action gives.
            webview_width = (int) ReaderApplication.width;
            webview_height = (int) ReaderApplication.height;
        }

        // The close view gets the same rectangle as the web view so it can place its control over
        // that area.
        closeview = new CloseableUIView(context, weboverlay_spec_x, weboverlay_spec_y, webview_width, webview_height, 0);

        Webviewer webviewer = new Webviewer();
        webviewer.setUserInteractionAllowed(true);

        webview = new TMWeboverlayWebview(context, webviewer, action, progressDialog, closeview, context.mCustomViewContainer);

        // The activity keeps this reference so its other code can reach the open overlay's web
        // view.
        context.mWeboverlay = webview;

        // The root always spans the full screen size; marginTop only shifts it down and does not
        // shrink it.
        LayoutParams params_root = new LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
        params_root.setMargins(0, marginTop, 0, 0);

        // An empty colour string falls back to white at alpha 125 of 255, so the page below shows
        // through; otherwise the action's colour and opacity are combined.
        if (action.getBackgroundColor().equals("")) {
            this.setBackgroundColor(Color.argb(125, 255, 255, 255));
        } else {
            this.setBackgroundColor(Util.getColorFromStringWithOpacity(action.getBackgroundColor(), action.getBackgroundOpacity()));
        }

        LayoutParams params = new LayoutParams(webview_width, webview_height);
        params.setMargins(weboverlay_spec_x, weboverlay_spec_y, 0, 0);

        // The web view's wrapper layout is added, not the web view itself, and is placed by top
        // and left margins inside the full-screen root.
        this.addView(webview.getLayout(), params);
        // Added last, so the close view draws above the web content.
        this.addView(closeview);

        this.setLayoutParams(params_root);

        // Reports the action's analytics name, or its URL when that name is empty.
        Analytics.trackPageView(false, new String[]{"weboverlay", action.getAnalyticsName().equals("") ? action.getUrl() : action.getAnalyticsName()});

        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                TMLog.ed(getClass(), "setOnTouchListener");
                // Stops the article scroll view from intercepting the rest of this gesture, so a
                // drag on the background does not scroll the page below.
                scrollview.requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The listener returns true for every event, so the gesture is consumed and
                    // the lift ends it by clicking the close view.
                    closeview.performClick();
                }
                return true;
            }
        });
    }

    public void cleanup() {
        if (webview != null) {
            // Loading a blank page stops the content that is playing or loading; the view itself
            // stays attached.
            webview.loadUrl("about:blank");
        }
    }

}
