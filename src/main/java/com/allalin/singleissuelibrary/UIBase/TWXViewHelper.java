/*
 * Coordinates nested touch handling: static methods walk a view's ancestor chain and ask scrolling
 * containers of chosen kinds to stop or resume intercepting touches, and classify a drag by the
 * distance moved from its down point.
 */
package com.allalin.singleissuelibrary.UIBase;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.allalin.singleissuelibrary.UIBase.scrollable.ScrollableZoomView;

public class TWXViewHelper {

	/**
	 * Visits every ancestor up to the root, not just the nearest one, so all nested pagers, lists,
	 * scroll views and flippers are affected; HorizontalScrollView is not a ScrollView subclass
	 * and is not matched here.
	 */
	public static void requestDisallowViews(View view, boolean disallow) {
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent instanceof ViewPager) {
				parent.requestDisallowInterceptTouchEvent(disallow);
			} else if (parent instanceof RecyclerView) {
				parent.requestDisallowInterceptTouchEvent(disallow);
			} else if (parent instanceof ScrollView) {
				parent.requestDisallowInterceptTouchEvent(disallow);

			} else if (parent instanceof ViewFlipper) {
				parent.requestDisallowInterceptTouchEvent(disallow);
			}
			parent = parent.getParent();
		}
	}

	/**
	 * Returns null until horizontal travel exceeds 20 times touchSlop, then whether it exceeds
	 * vertical travel. With touchSlop 8 the threshold is 160 px: dx 200, dy 50 gives true; dx 100
	 * gives null. The y position comes before x in the arguments.
	 */
	@Nullable
	public static Boolean isScrollingHorizontally(float touchSlop, float yDown, float xDown, MotionEvent e) {
		if (Math.abs(xDown - e.getX()) > (touchSlop * 20)) {
			if (Math.abs(xDown - e.getX()) > Math.abs(yDown - e.getY())) {
				return true;
			} else {
				return false;
			}
		} else {
			return null;
		}
	}

	/**
	 * Mirrors the horizontal test with the axes swapped: null below the threshold, then whether
	 * vertical travel dominates.
	 */
	@Nullable
	public static Boolean isScrollingVertically(float touchSlop, float yDown, float xDown, MotionEvent e) {
		if (Math.abs(yDown - e.getY()) > (touchSlop * 20)) {
			if (Math.abs(yDown - e.getY()) > Math.abs(xDown - e.getX())) {
				return true;
			} else {
				return false;
			}
		} else {
			return null;
		}
	}

	/**
	 * Only ScrollView ancestors are affected, so horizontal containers keep intercepting touches.
	 */
	public static void requestDisallowVerticalViews(View view, boolean disallow) {
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent instanceof ScrollView) {
				parent.requestDisallowInterceptTouchEvent(disallow);
			}
			parent = parent.getParent();
		}
	}

	/**
	 * Covers the horizontally moving containers, including ScrollableZoomView, and leaves vertical
	 * ScrollViews untouched.
	 */
	public static void requestDisallowHorizontalViews(View view, boolean disallow) {
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent instanceof ViewPager) {
				parent.requestDisallowInterceptTouchEvent(disallow);
			} else if (parent instanceof HorizontalScrollView) {
				parent.requestDisallowInterceptTouchEvent(disallow);
			} else if (parent instanceof ViewFlipper) {
				parent.requestDisallowInterceptTouchEvent(disallow);
			} else if (parent instanceof ScrollableZoomView) {
				parent.requestDisallowInterceptTouchEvent(disallow);
			}

			parent = parent.getParent();
		}
	}
}
