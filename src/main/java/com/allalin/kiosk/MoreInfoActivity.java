/*
 * Shows the page given by the url extra in a WebView below a toolbar titled from the title extra
 * and colored from PlistProperties. The WebView client intercepts every link: tp- links close the
 * screen, open the device browser, select a kiosk category on the shared
 * KioskLocation.kioskActivity or show the rating dialog; tel and callto links start a call;
 * anything else loads in the same view.
 */
package com.allalin.kiosk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.util.AppRater;

public class MoreInfoActivity extends AppCompatActivity {
	/**
	 * Keeps the activity reachable inside the anonymous client, where this means the client.
	 */
	private MoreInfoActivity mMoreInfoActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMoreInfoActivity = this;
		setContentView(R.layout.more_info);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		final String url = intent.getStringExtra("url");

		Toolbar toolbar = findViewById(R.id.moreInfoToolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(title);

		// Set the toolbar background and foreground colors
		int backgroundColor = Util.getColorFromStringWithOpacity(
				PlistProperties.getNavigationBarBackgroundColor(),
				1.0);
		int foregroundColor = Util.getColorFromStringWithOpacity(
				PlistProperties.getNavigationBarForegroundColor(),
				1.0);
		toolbar.setBackgroundColor(backgroundColor);
		toolbar.setTitleTextColor(foregroundColor);

		TMWebview webview = findViewById(R.id.wvPageOverlay);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Substring tests come first, so a close marker anywhere in a link wins over its
				// scheme.
				if (url.contains("tp-close://")) {
					// "Close overlay tapped", finish the activity
					finish();
				} else if (url.contains("tp-open-in-device-browser=1")) {
					// "Open link in device browser tapped". Silently open the browser
					ActivityLauncher.launchBrowser(mMoreInfoActivity, url);
				} else if (url.startsWith("tp-category://") && KioskLocation.kioskActivity != null) {
						String category = uri.getHost();
						KioskLocation.kioskActivity.selectCategory(category);
						finish();
				} else if (uri.getScheme().equalsIgnoreCase("tp-appstore-rating")) {
					AppRater.showRateDialog(mMoreInfoActivity, null);
				} else if ((uri.getScheme().equalsIgnoreCase("tel") || uri.getScheme().equalsIgnoreCase("callto"))) {
					ActivityLauncher.launchCall(mMoreInfoActivity, url);
				} else {
					view.loadUrl(url);
				}

				// Every branch has handled the link, so the WebView does not navigate to it itself.
				return true;
			}
		});

		// Set up as a web overlay before the first page loads.
		webview.init(this, TMWebview.Webcomponent.Weboverlay);
		webview.loadUrl(url);
	}
}
