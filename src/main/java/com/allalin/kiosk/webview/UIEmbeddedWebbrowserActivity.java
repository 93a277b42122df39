/*
 * Shows the web page named by the "url" intent extra inside a frame with a top bar and navigation
 * buttons. onCreate inflates the layout and, on phones only, a separate bottom bar. initGui then
 * colours the bars from the plist navigation-bar colours and wires the done, forward, back and
 * refresh buttons to this activity. The order matters: the bottom bar must exist before initGui
 * searches it for buttons, and initGui must run before the webview wrapper is built, because it
 * fills the button fields passed to that wrapper. onClick maps each button id to finishing the
 * activity or to a webview navigation call.
 */
package com.allalin.kiosk.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.kiosk.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Webviewer;

public class UIEmbeddedWebbrowserActivity extends Activity implements View.OnClickListener {

	private TMEmbeddedWebbrowserWebview webview;
	private UIEmbeddedWebbrowserActivity mActivity;
	RelativeLayout rlWebviewRoot, rlWebviewer, rlWebviewTopbar;
	TextView tvWebviewTitle;
	RelativeLayout webviewBottomBar;
	private ImageButton bNext, bGoBack, bRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kiosk_embedded_webview);

		mActivity = this;

		String url = getIntent().getStringExtra("url");

		rlWebviewRoot = findViewById(R.id.rlWebviewRoot);
		rlWebviewer = findViewById(R.id.rlWebviewer);
		rlWebviewTopbar = findViewById(R.id.rlWebviewTopbar);
		tvWebviewTitle = findViewById(R.id.tvWebviewTitle);

		//webviewBottomBar
		if(!mActivity.getResources().getBoolean(R.bool.isTablet)) {
			// The bar is inflated without a parent and attached further down with its own
			// bottom-aligned layout params.
			webviewBottomBar = (RelativeLayout)LayoutInflater.from(mActivity).inflate(R.layout.bottom_webview_bar, null);
		}
		// Must run after the bar is inflated and before the webview wrapper is created, which
		// receives the button fields set here.
		initGui();

		if(webviewBottomBar != null) {
			// The bar only exists on phones, so the tablet check below keeps barHeight at
			// toolbar_height here.
			int barHeight = 0;
			if(!mActivity.getResources().getBoolean(R.bool.isTablet)) {
				barHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
			}
			RelativeLayout.LayoutParams rlpWebviewBottomBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barHeight);
			rlpWebviewBottomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			rlWebviewRoot.addView(webviewBottomBar, rlpWebviewBottomBar);
			RelativeLayout.LayoutParams rlpWebViewer = (RelativeLayout.LayoutParams) rlWebviewer.getLayoutParams();
			// Pushes the web content up by the bar height so the bottom-aligned bar does not cover
			// the page.
			rlpWebViewer.bottomMargin = barHeight;
			rlWebviewer.setLayoutParams(rlpWebViewer);
		}

		Webviewer webviewer = new Webviewer();
		webviewer.setUserInteractionAllowed(true);
		// Any button that initGui did not find is passed as null.
		webview = new TMEmbeddedWebbrowserWebview(mActivity, webviewer, url, bNext, bGoBack, bRefresh);
		rlWebviewer.addView(webview.getLayout());

		TranslateAnimation animation = new TranslateAnimation(0, 0, ReaderApplication.height, 0);
		animation.setDuration(300);

	}

	private void initGui(){

		TMLog.ed(getClass(), "initGui");

		String toolbarBackground = PlistProperties.getNavigationBarBackgroundColor();
		String toolbarForeground = PlistProperties.getNavigationBarForegroundColor();
		// An opacity of 1 gives fully opaque bar colours.
		int toolbarBackgroundColor = Util.getColorFromStringWithOpacity(toolbarBackground, 1);
		int toolbarForegroundColor = Util.getColorFromStringWithOpacity(toolbarForeground, 1);

		//top
		rlWebviewTopbar.setBackgroundColor(toolbarBackgroundColor);
		//bottom
		if(webviewBottomBar != null){
			webviewBottomBar.setBackgroundColor(toolbarBackgroundColor);
		}
		if(tvWebviewTitle != null){
			tvWebviewTitle.setTextColor(toolbarForegroundColor);
		}


		final Button bClose = findViewById(R.id.bWebviewDone);
		if(bClose != null){
			bClose.setTextColor(toolbarForegroundColor);
			bClose.setOnClickListener(this);
		}

		// Tablets search the root layout for the navigation buttons, and phones search the
		// inflated bar; a button that is not found leaves its field null and gets no listener.
		View bottomBar = null;
		if (mActivity.getResources().getBoolean(R.bool.isTablet)) {
			bottomBar = rlWebviewRoot;
		} else {
			bottomBar = webviewBottomBar;
		}
		if(bottomBar != null){
			bNext = bottomBar.findViewById(R.id.bWebviewForward);
			if(bNext != null){
				bNext.setColorFilter(toolbarForegroundColor);
				bNext.setOnClickListener(this);
			}
			bGoBack = bottomBar.findViewById(R.id.bWebviewBack);
			if(bGoBack != null){
				bGoBack.setColorFilter(toolbarForegroundColor);
				bGoBack.setOnClickListener(this);
			}
			bRefresh = bottomBar.findViewById(R.id.bWebviewRefresh);
			if(bRefresh != null){
				bRefresh.setColorFilter(toolbarForegroundColor);
				bRefresh.setOnClickListener(this);
			}

		}

	}

	@Override
	public void onClick(View v) {

		TMLog.ed(getClass(), "onClick");

		// The four ids are distinct, so at most one of these independent checks matches a click.
		if (v.getId() == R.id.bWebviewDone) {
			finish();
		}

		if (v.getId() == R.id.bWebviewForward) {
			webview.goForward();
		}
		if (v.getId() == R.id.bWebviewBack) {
			webview.goBack();
		}
		if (v.getId() == R.id.bWebviewRefresh) {
			webview.reload();
		}

	}

}
