/*
 * Shows an entitlements sign-in form in a WebView inside a dialog and reacts to the special URLs
 * the page navigates to. All state is static: show stores the activity, the WebView and the
 * dialog, replacing any dialog that is already open. The WebViewClient routes every navigation to
 * handleUrls, which reads those fields. Custom schemes and command URLs store or clear the
 * entitlements token, reopen the form, or close the dialog and call the activity's takeoff. Phone
 * and mail links go to other apps. Any other URL loads in the same WebView, unless its "do"
 * parameter asks for sign-in, in which case it goes to EntitlementsSignupTask.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.kiosk.IAP.tasks.EntitlementsSignupTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.entitlements.EntitlementsUtil;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;

public class EntitlementsDialog {
    //Responses
    public static final String ENTITLEMENTS_REGISTER = "tp-entitlements-register://self";
    /**
     * These and the register URL above are compared with equals in handleUrls, so any extra path
     * or query makes them fall through to the later checks.
     */
    public static final String ENTITLEMENTS_SIGNIN = "tp-entitlements-signin://self";
    public static final String ENTITLEMENTS_DIALOG_CLOSE = "tp-close://self";
    public static final String ENTITLEMENTS_CLEAR_TOKEN = "tp-entitlements-clear-token://self";
    /**
     * Value of the "do" query parameter that sends a URL to EntitlementsSignupTask instead of
     * loading it.
     */
    public static final String ACTION_SIGNIN = "signin";
    //Elements
    public static AlertDialog alert;
    /**
     * Replaced on every show call; handleUrls loads the signin_succeeded page into this view after
     * a token is set.
     */
    private static WebView wvSignup;
    /**
     * Read by handleUrls; until show has run it is null, and every URL is ignored.
     */
    private static KioskActivity kioskActivity;

    public static void show(KioskActivity activity, boolean enforced) {
        kioskActivity = activity;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(kioskActivity);

        // Phones get the full width and the full height minus the status bar. On a tablet in
        // portrait, e.g. 1600 by 2560, the dialog is 1280 by 1920, sized from the width. In
        // landscape, e.g. 2560 by 1600, it is 1280 by 1280, sized from the height.
        boolean tablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
        int width = (int) ReaderApplication.width;
        int height = (int) (ReaderApplication.height - ReaderApplication.getStatusBarHeight(kioskActivity));

        if (tablet) {
            if (ReaderApplication.height > ReaderApplication.width) { //portrait
                width = (int) (ReaderApplication.width * 0.8);
                height = (int) (ReaderApplication.width * 1.2);
            } else {                                //landscape
                width = (int) (ReaderApplication.height * 0.8);
                height = (int) (ReaderApplication.height * 0.8);
            }
        }

        LayoutInflater layoutInflater = (LayoutInflater) kioskActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = layoutInflater.inflate(R.layout.entitlements_form, null);
        alertBuilder.setView(promptsView);

        wvSignup = promptsView.findViewById(R.id.wvEntitlementsSignup);
        initWebSettings(wvSignup);

        //Load url in webView
        wvSignup.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading any link itself; handleUrls decides
            // what happens, and ordinary pages are loaded again through loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                handleUrls(url, webView);

                return true;
            }
        });
        String token = KioskUtil.getEntitlementsToken(kioskActivity);
        String urlSignup = EntitlementsUtil.urlForAction("signin_form", "token", token, kioskActivity);
        wvSignup.loadUrl(urlSignup);

        // Not cancelable when the caller enforces sign-in or the app config requires entitlements,
        // so back cannot close it; otherwise back cancels it and the grid is shown again.
        if (enforced || PlistProperties.isEntitlementsRequired()) {
            alertBuilder.setCancelable(false);
        } else {
            alertBuilder.setCancelable(true);
        }

        if (alert != null) {
            alert.dismiss();
        }

        alert = alertBuilder.create();

        //When the back/cancel button is pressed inside the dialog
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                KioskActivity.showGridView(View.VISIBLE);
            }
        });
        if (!kioskActivity.isFinishing()) {
            alert.show();
        }

        // Clears the dialog's default background and applies the size computed above.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.getWindow().setLayout(width, height);
    }

    /**
     * Enables JavaScript, DOM storage and pop-up windows for the form, while file URLs are kept
     * from reaching other files or origins.
     */
    private static void initWebSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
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
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportMultipleWindows(true);
    }

    /**
     * Checks run in order: tel and mailto links are handled before the command URLs, and the
     * device-browser marker is checked before the set-token schemes.
     */
    public static void handleUrls(String url, WebView webView) {
        Uri uri = Uri.parse(url);

        if (kioskActivity == null) {
            return;
        }

        if (uri.getScheme().equalsIgnoreCase("tel") || uri.getScheme().equalsIgnoreCase("callto")) {
            ActivityLauncher.launchCall(kioskActivity, url);
        } else if (uri.getScheme().equalsIgnoreCase("mailto")) {
            ActivityLauncher.launchMail(kioskActivity, url);
        } else if (url.equals(ENTITLEMENTS_SIGNIN)) {
            // Runs show again, which dismisses this dialog and loads a fresh form.
            show(kioskActivity, false);
        } else if (url.equals(ENTITLEMENTS_REGISTER)) {
            // The register command is consumed here and nothing else happens.
            return;
        } else if (url.equals(ENTITLEMENTS_DIALOG_CLOSE)) {
            closeEntitlementsDialogAndRestartInAppConfig();
        } else if (url.equals(ENTITLEMENTS_CLEAR_TOKEN)) {
            KioskUtil.clearEntitlementsToken(kioskActivity);

            closeEntitlementsDialogAndRestartInAppConfig();
        } else if (url.contains("tp-open-in-device-browser=1")) {
            // A URL containing this marker anywhere opens in the external browser instead of the
            // dialog.
            ActivityLauncher.launchBrowser(kioskActivity, url);
        } else if (uri.getScheme().equalsIgnoreCase("tp-entitlements-set-token") || uri.getScheme().equalsIgnoreCase("tp-entitlement-set-token")) {
            String token = uri.getHost();
            KioskUtil.setEntitlementsToken(kioskActivity, token);
            String signinSucceededUrl = EntitlementsUtil.urlForAction("signin_succeeded", "token", token, kioskActivity);
            wvSignup.loadUrl(signinSucceededUrl);
        } else {
            try {
                // A URL whose "do" parameter is signin starts the sign-in post; every other URL is
                // loaded below.
                String action = "";
                if (uri.getQueryParameter("do") == null) {
                    action = "";
                } else {
                    action = uri.getQueryParameter("do");
                }

                if (action.equals(ACTION_SIGNIN)) {
                    EntitlementsSignupTask signupTask = new EntitlementsSignupTask(webView, uri);
                    signupTask.execute();
                    return;
                }
            } catch (Exception exception) {
                // A failure while reading the query is only logged, and the URL is still loaded
                // below.
                TMLog.e(EntitlementsDialog.class, exception);
            }

            loadUrl(webView, url);
        }
    }


    /**
     * Used by both the close and the clear-token commands; the grid is shown again and the
     * activity's takeoff runs after the dialog is dismissed.
     */
    private static void closeEntitlementsDialogAndRestartInAppConfig() {
        if (alert != null) {
            alert.dismiss();
        }

        KioskActivity.showGridView(View.VISIBLE);

        kioskActivity.takeoff();
    }

    private static void loadUrl(final WebView webView, final String url) {
        // Posting queues the load on the WebView's thread instead of loading from inside the
        // shouldOverrideUrlLoading callback.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Does nothing when no dialog has been created or the dialog is already hidden.
     */
    public static void dismiss() {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }
}
