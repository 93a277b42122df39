package com.allalin.singleissuelibrary.webbrowser;

import com.allalin.kiosk.webview.UIEmbeddedWebbrowserActivity;

/**
 * The in-app browser for web links from the reader and the PDF viewer (extra "url"): the store's
 * browser, with its bar, back, forward, reload and done.
 */
public class TMWebBrowserActivity extends UIEmbeddedWebbrowserActivity {
}
