/*
 * A ScrollView whose height is capped at 280 dp. On every measure pass it replaces the parent's
 * height spec with an AT_MOST spec of that size, converted to pixels. It grows with its content up
 * to the cap and scrolls beyond it, and any tighter limit from the parent is ignored.
 */
package com.allalin.kiosk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

public class MaxHeightScrollview extends ScrollView {

	public static final int maxHeight = 280;

	public MaxHeightScrollview(Context context) {
		super(context);
	}

	public MaxHeightScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaxHeightScrollview(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: at density 2.0, 280 dp becomes 560 px, so the view measures at most 560 px
		// tall.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(dpToPx(getResources(), maxHeight), MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int dpToPx(Resources resources, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}
}
