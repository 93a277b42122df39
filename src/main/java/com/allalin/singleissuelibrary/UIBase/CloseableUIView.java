/*
 * Builds the close button for an overlay: an image view sized from a dimension resource whose
 * clicks go to the reader activity. It is positioned by top and left margins inside a
 * RelativeLayout, and where it goes depends on how much screen space the overlay leaves free on
 * each axis.
 */
package com.allalin.singleissuelibrary.UIBase;

import android.app.Activity;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.extra.TMLog;

public class CloseableUIView extends AppCompatImageView {
	int closeButtonDimension;
	int FULLSCREEN_MARGIN = 10;

	public CloseableUIView(Activity activity, int edgeX, int edgeY, int width, int height, int navbarHeight) {
		super(activity);
		closeButtonDimension = getResources().getDimensionPixelSize(R.dimen.closeButtonDimension);

		TMLog.ed(CloseableUIView.class, "createCloseButton");

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeButtonDimension, closeButtonDimension);
		this.setImageDrawable(activity.getResources().getDrawable(R.drawable.button_close));
		this.setTag("closeview");
		// The cast throws a ClassCastException unless the activity is a
		// TwixlReaderAndroidActivity.
		this.setOnClickListener((TwixlReaderAndroidActivity) activity); // parent is the readeractivity

		// Free space is the screen size minus the offset on both sides minus the overlay size;
		// less than one button's size means the button cannot sit outside the overlay on that
		// axis.
		int spaceX = (int) (ReaderApplication.width - (ReaderApplication.offsetX * 2.0) - width);
		int spaceY = (int) (ReaderApplication.height - (ReaderApplication.offsetY * 2.0) - height);
		if (spaceX < closeButtonDimension && spaceY < closeButtonDimension) {
			params.setMargins(FULLSCREEN_MARGIN, navbarHeight + FULLSCREEN_MARGIN, 0, 0); // Full screen: place the button below the navigation bar.
		} else if (spaceX < closeButtonDimension) {
			params.setMargins(closeButtonDimension / 2, edgeY - closeButtonDimension, 0, 0);
		} else if (spaceY < closeButtonDimension) {
			params.setMargins(edgeX - closeButtonDimension, closeButtonDimension / 2, 0, 0);
		} else {
			// With room on both axes the button is centered on the corner at edgeX, edgeY: for a
			// 40 px button and a corner at (500, 200) the margins are left 480, top 180.
			params.setMargins(edgeX - (closeButtonDimension / 2), edgeY - (closeButtonDimension / 2), 0, 0);
		}
		this.setLayoutParams(params);
	}
}
