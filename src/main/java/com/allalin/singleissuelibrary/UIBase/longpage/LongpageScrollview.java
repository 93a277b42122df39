/*
 * Shows one tall page in a vertical scroller by stacking a thumbnail placeholder, a background
 * made of fixed-height image slices and an interactive layer in one content layout as tall as the
 * scaled page. render() does the setup: it decodes the thumbnail, starts a background task that
 * builds the slice URL and slice views, and renders the interactive layer. As the user scrolls,
 * onScrollChanged slides a three-slice window down or up the page. At each step it loads the slice
 * entering the window through Picasso and clears the slices just outside it. scrollToTop and
 * scrollToBottom set flags that skip loading slices passed during the jump, and cleanup drops
 * bitmaps and resets the window so render() can run again.
 */
package com.allalin.singleissuelibrary.UIBase.longpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.squareup.picasso.Picasso;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LongpageScrollview extends ScrollView {

	/**
	 * Height of each background slice in pixels, fixed in the constructor from the screen height.
	 */
	private int SPLIT_HEIGHT;
	private final Context context;
	private String backgroundUrl;
	/**
	 * One view per full-height slice; the view at index i sits at y = SPLIT_HEIGHT * i.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();
	/**
	 * Runs parallel to images and marks slices whose load has been requested.
	 */
	private List<Boolean> imagesRendered = new ArrayList<Boolean>();
	/**
	 * Labels from 1 to 3 that rotate by one on each window step; the branches in onScrollChanged
	 * do the same loading and shifting work and differ only in how they advance these labels.
	 */
	private int lowImage = 1;
	private int highImage = 1;
	/**
	 * 1-based positions of the first and last slice in the window, so the window covers list
	 * indices lowImagePosition - 1 through highImagePosition - 1; after a full first load they are
	 * 1 and 3.
	 */
	private int lowImagePosition = 1;
	private int highImagePosition = 1;
	/**
	 * Top of the window's first slice and of the slice after it. Scrolling past highImageY moves
	 * the window down, and scrolling above lowImageY moves it up.
	 */
	private int lowImageY;
	private int highImageY;
	/**
	 * Count of full slices, set when the background task finishes; it stays zero until then, which
	 * keeps the window from moving down.
	 */
	private int maxImagePosition;
	private int pageWidth;
	/**
	 * Set for the length of a jump so that slices passed on the way are not loaded.
	 */
	private boolean scrollingToTop = false;
	private boolean scrollingToBottom = false;
	TwixlReaderAndroidActivity mActivity;
	private ImageView thumbImageView;
	private LongpageBackgroundContainer backgroundContainer;
	public LongpageInteractiveContainer interactiveContainer;
	private boolean isRendered;
	private Page longpage;
	/**
	 * The strip below the last full slice; it is loaded once and never enters or leaves the
	 * window.
	 */
	private ImageView imageviewlatest;

	public LongpageScrollview(Context context, Page page) {

		super(context);

		this.context = context;
		isRendered = false;
		longpage = page;
		// The context must be a TwixlReaderAndroidActivity, or this cast throws
		// ClassCastException.
		mActivity  = (TwixlReaderAndroidActivity) context;

		// Create scroll
		thumbImageView = new ImageView(context);
		backgroundContainer = new LongpageBackgroundContainer(mActivity);
		interactiveContainer = new LongpageInteractiveContainer(mActivity, page);
		interactiveContainer.setTag("longpage");

		RelativeLayout parentLayout = new RelativeLayout(context);

		// Background slices are two thirds of the screen height
		SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0 / 3.0);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		int offsetX = (int) Math.round(ReaderApplication.offsetX);
		int offsetY = (int) Math.round(ReaderApplication.offsetY);
		// Size shrinks by twice the offset, so together with the margins below the scroller is
		// inset by the offset on every side.
		RelativeLayout.LayoutParams scrollViewLayout = new RelativeLayout.LayoutParams((int)(ReaderApplication.width)-(offsetX*2), (int)(ReaderApplication.height)-(offsetY*2));
		scrollViewLayout.setMargins(offsetX, offsetY, offsetX, offsetY);
		setLayoutParams(scrollViewLayout);

		// Add layouts to scroll
		RelativeLayout.LayoutParams scrollContentLayout = new RelativeLayout.LayoutParams((int)(ReaderApplication.width)-(offsetX*2), (int) Math.round(longpage.getHeight()*ReaderApplication.scale));
		// The parent and all three layers share these params, so the layers overlap exactly and
		// the content height of page height times scale sets the scroll range.
		parentLayout.setLayoutParams(scrollContentLayout);
		parentLayout.addView(thumbImageView, scrollContentLayout);
		parentLayout.addView(backgroundContainer, scrollContentLayout);
		parentLayout.addView(interactiveContainer, scrollContentLayout);
		addView(parentLayout, scrollContentLayout);
		setBackgroundColor(Util.getColorFromStringWithOpacity(mActivity.properties.getScrollerBackground(), 1.0));

		//Setup onclick handler
		final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets ScrollView's own touch handling run
				// whenever the detector does not consume the event.
				return gestureDetector.onTouchEvent(event);
			}
		});

	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			TMLog.ed(this.getClass(), "onSingleTapConfirmed");
			// Converts the tap to the activity's coordinates: view-local x plus the left offset,
			// and y plus the scroll position plus the top offset.
			mActivity.tapCheck(e.getX()+ReaderApplication.offsetX, e.getY()+getScrollY()+ReaderApplication.offsetY);
			return super.onSingleTapConfirmed(e);
		}
	}

	/**
	 * Never intercepting means a gesture that starts on a child stays with that child and is not
	 * taken over for scrolling.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Runs its setup once until cleanup clears isRendered. The slice views appear only later, in
	 * the task's onPostExecute.
	 */
	public void render() {

		if (!isRendered) {

			isRendered = true;

			// Set placeholder thumb
			File thumbFile = FileLocator.getPathForUrl(longpage.getFull().replace("_full.pdf", "_thumb1.jpg"), ReaderApplication.readeractivity, 1, 1, 1, false);
			// The thumbnail path comes from the page's full URL with _full.pdf swapped for
			// _thumb1.jpg; if no file exists there, the thumb layer stays empty.
			if (thumbFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				int max_texture_size = DeviceUtil.getMaxTextureSize();
				// Halves the decoded size when the scaled page exceeds the device's maximum
				// texture size in either dimension; e.g. a scaled height of 9000 against a 4096
				// limit decodes at half width and height.
				if (((longpage.getHeight()*ReaderApplication.scale)>max_texture_size) || ((longpage.getWidth()*ReaderApplication.scale)>max_texture_size)) {
					options.inSampleSize = 2;
				}
				Bitmap thumbnail = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);
				thumbImageView.setImageBitmap(thumbnail);
			}

			// Set background
			new AsyncBitmapTask().execute();

			// Set interactive content
			interactiveContainer.render(this);

		}

	}

	public void runAutoPlay(boolean immediately)
	{
		interactiveContainer.runAutoPlay(immediately);
	}

	/**
	 * Moves the window only after render() has run. Example with SPLIT_HEIGHT 800 and five slices:
	 * the window starts at indices 0 to 2 with tops 0 and 800, and scrolling to t = 900 loads
	 * index 3 and shifts the window to indices 1 to 3 with tops 800 and 1600.
	 */
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		super.onScrollChanged(l, t, oldl, oldt);

		if (isRendered) {

			// A zero delta counts as scrolling down. A fast scroll can pass more than one slice
			// between two events, so the window shifts a slice at a time, clearing the slices
			// around it as it goes, until it holds t again.
			do {

				if (t - oldt < 0) { // SCROLLING UP

					if (lowImagePosition > 1) {

						if (t < lowImageY) {

							if (highImage == 1) {

								boolean loadImage = true;

								if (scrollingToTop) {

									// During a jump to the top, only the last three steps
									// (positions 4, 3 and 2, loading indices 2, 1 and 0) load a
									// slice, and the final step clears the flag.
									loadImage = lowImagePosition > 4 ? false : true;
									if (lowImagePosition == 2) {
										scrollingToTop = false;
									}

								}

								if (loadImage) {
									// The rendered flag prevents a second request for a slice that
									// has already been requested.
									if (!imagesRendered.get(lowImagePosition - 2)) {
										imagesRendered.set(lowImagePosition - 2, true);
										ImageView imageView = images.get(lowImagePosition - 2);
										// Slice k comes from the same background URL with start-y
										// = SPLIT_HEIGHT * k, decoded as RGB_565 and resized to
										// pageWidth by SPLIT_HEIGHT.
										Picasso.get().load(backgroundUrl + "&start-y=" + SPLIT_HEIGHT * (lowImagePosition - 2)).config(Bitmap.Config.RGB_565).resize(pageWidth, SPLIT_HEIGHT).into(imageView);
									}
								}

								// Shifts the window one slice up; positions and tops move
								// together, so highImageY always stays lowImageY + SPLIT_HEIGHT.
								highImage = 3;
								lowImage = 1;
								lowImagePosition -= 1;
								highImagePosition -= 1;
								lowImageY -= SPLIT_HEIGHT;
								highImageY -= SPLIT_HEIGHT;

							} else if (highImage == 2) {

								boolean loadImage = true;

								if (scrollingToTop) {

									loadImage = lowImagePosition > 4 ? false : true;
									if (lowImagePosition == 2) {
										scrollingToTop = false;
									}

								}

								if (loadImage) {
									if (!imagesRendered.get(lowImagePosition - 2)) {
										imagesRendered.set(lowImagePosition - 2, true);
										ImageView imageView = images.get(lowImagePosition - 2);
										Picasso.get().load(backgroundUrl + "&start-y=" + SPLIT_HEIGHT * (lowImagePosition - 2)).config(Bitmap.Config.RGB_565).resize(pageWidth, SPLIT_HEIGHT).into(imageView);
									}
								}

								highImage = 1;
								lowImage = 2;
								lowImagePosition -= 1;
								highImagePosition -= 1;
								lowImageY -= SPLIT_HEIGHT;
								highImageY -= SPLIT_HEIGHT;

							} else if (highImage == 3) {

								boolean loadImage = true;

								if (scrollingToTop) {

									loadImage = lowImagePosition > 4 ? false : true;
									if (lowImagePosition == 2) {
										scrollingToTop = false;
									}

								}

								if (loadImage) {
									if (!imagesRendered.get(lowImagePosition - 2)) {
										imagesRendered.set(lowImagePosition - 2, true);
										ImageView imageView = images.get(lowImagePosition - 2);
										Picasso.get().load(backgroundUrl + "&start-y=" + SPLIT_HEIGHT * (lowImagePosition - 2)).config(Bitmap.Config.RGB_565).resize(pageWidth, SPLIT_HEIGHT).into(imageView);
									}
								}

								highImage = 2;
								lowImage = 3;
								lowImagePosition -= 1;
								highImagePosition -= 1;
								lowImageY -= SPLIT_HEIGHT;
								highImageY -= SPLIT_HEIGHT;

							}

						}
					}

				} else { // SCROLLING DOWN

					Boolean loadImage = true;

					if (maxImagePosition > highImagePosition) {

						// Moves down only when the viewport top passes the top of the window's
						// second slice and a slice below the window remains; that slice is at
						// index highImagePosition.
						if (t > highImageY) {

							if (lowImage == 1) {

								if (scrollingToBottom) {

									// During a jump to the bottom, slices load only once three or
									// fewer remain below the window, and the step at
									// highImagePosition == maxImagePosition - 1 clears the flag.
									loadImage = maxImagePosition - highImagePosition > 3 ? false : true;
									if (highImagePosition == maxImagePosition - 1) {
										scrollingToBottom = false;
									}

								}

								if (loadImage) {
									if (!imagesRendered.get(highImagePosition)) {
										imagesRendered.set(highImagePosition, true);
										ImageView imageView = images.get(highImagePosition);
										Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT) * highImagePosition).config(Bitmap.Config.RGB_565).resize(pageWidth, SPLIT_HEIGHT).into(imageView);
									}
								}

								highImage = 1;
								lowImage = 2;
								lowImagePosition += 1;
								highImagePosition += 1;
								lowImageY += SPLIT_HEIGHT;
								highImageY += SPLIT_HEIGHT;

							} else if (lowImage == 2) {

								if (scrollingToBottom) {

									loadImage = maxImagePosition - highImagePosition > 3 ? false : true;
									if (highImagePosition == maxImagePosition - 1) {
										scrollingToBottom = false;
									}

								}

								if (loadImage) {
									if (!imagesRendered.get(highImagePosition)) {
										imagesRendered.set(highImagePosition, true);
										ImageView imageView = images.get(highImagePosition);
										Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT) * highImagePosition).config(Bitmap.Config.RGB_565).resize(pageWidth, SPLIT_HEIGHT).into(imageView);
									}
								}

								highImage = 2;
								lowImage = 3;
								lowImagePosition += 1;
								highImagePosition += 1;
								lowImageY += SPLIT_HEIGHT;
								highImageY += SPLIT_HEIGHT;

							} else if (lowImage == 3) {

								if (scrollingToBottom) {

									loadImage = maxImagePosition - highImagePosition > 3 ? false : true;
									if (highImagePosition == maxImagePosition - 1) {
										scrollingToBottom = false;
									}

								}

								if (loadImage) {
									if (!imagesRendered.get(highImagePosition)) {
										imagesRendered.set(highImagePosition, true);
										ImageView imageView = images.get(highImagePosition);
										Picasso.get().load(backgroundUrl + "&start-y=" + (SPLIT_HEIGHT) * highImagePosition).config(Bitmap.Config.RGB_565).resize(pageWidth, SPLIT_HEIGHT).into(imageView);
									}
								}

								highImage = 3;
								lowImage = 1;
								lowImagePosition += 1;
								highImagePosition += 1;
								lowImageY += SPLIT_HEIGHT;
								highImageY += SPLIT_HEIGHT;

							}

						}

					}

				}

				// After each pass, the slice just above the window (index lowImagePosition - 2)
				// and the slice just below it (index highImagePosition) are cancelled and emptied,
				// so a loaded slice leaves memory as the window moves past it.
				if ((lowImagePosition-2)>=0) {
					ImageView imageView = images.get(lowImagePosition-2);
					Picasso.get().cancelRequest(imageView);
					imagesRendered.set(lowImagePosition - 2, false);
					imageView.setImageDrawable(null);
					imageView.setImageBitmap(null);
				}

				// For example, at window indices 1 to 3 this clears index 4, and the block above
				// clears index 0.
				if (highImagePosition < images.size()) {
					ImageView imageView = images.get(highImagePosition);
					Picasso.get().cancelRequest(imageView);
					imagesRendered.set(highImagePosition, false);
					imageView.setImageDrawable(null);
					imageView.setImageBitmap(null);
				}

			} while (t - oldt < 0 ? lowImagePosition > 1 && t < lowImageY : maxImagePosition > highImagePosition && t > highImageY);

		}

	}

	public void scrollToTop() {

		TMLog.ed(this.getClass(), "scrollToTop");
		// Only a window that has slices to step up through gets the flag, which its last step up
		// clears.
		scrollingToTop = lowImagePosition > 1;
		// Posting runs fullScroll on the UI thread after this call returns, so the scroll events
		// it produces reach onScrollChanged with the flag already set.
		this.post(new Runnable() {
			@Override
			public void run() {
				fullScroll(View.FOCUS_UP);
			}
		});

	}

	public void scrollToBottom() {

		TMLog.ed(this.getClass(), "scrollToBottom");
		// Sets the flag only when slices remain below the window; the last step down clears it.
		scrollingToBottom = maxImagePosition > highImagePosition;
		this.post(new Runnable() {
			@Override
			public void run() {
				fullScroll(View.FOCUS_DOWN);
			}
		});

	}

	/**
	 * Does nothing unless the page has been rendered. It cancels pending loads, empties every
	 * slice and the bottom strip, resets the window labels and positions, and cleans up the
	 * interactive layer. Clearing isRendered lets render() start again.
	 */
	public void cleanup() {

		TMLog.ed(this.getClass(), "cleanup");
		if (isRendered) {
			// Cleanup bitmaps
			for (int i = 0; i < images.size(); i++) {
				if (images.get(i) != null) {
					Picasso.get().cancelRequest(images.get(i));
					images.get(i).setImageBitmap(null);
				}
			}
			if (imageviewlatest != null) {
				Picasso.get().cancelRequest(imageviewlatest);
				imageviewlatest.setImageBitmap(null);
			}
			lowImage = 1;
			highImage = 1;
			lowImagePosition = 1;
			highImagePosition = 1;
			cleanupInteractiveContent();
			isRendered = false;
		}

	}

	public void cleanupInteractiveContent() {

		TMLog.ed(this.getClass(), "cleanupAutoplay");
		interactiveContainer.cleanup();

	}

	public void stopAutoPlay() {

		TMLog.ed(this.getClass(), "cleanupAutoplay");
		interactiveContainer.stopAutoPlay();

	}

	/**
	 * Builds the background URL off the UI thread, then on the UI thread creates the slice views
	 * and loads the first window.
	 */
	private class AsyncBitmapTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String url = longpage.getFull();
			// Page numbers are held as strings and turned 0-based here; a non-numeric number
			// throws NumberFormatException.
			int pageIndex = Integer.parseInt(longpage.getNumber()) - 1;
			int width = (int) (longpage.getWidth() * ReaderApplication.scale);
			int height = (int) (longpage.getHeight() * ReaderApplication.scale);

			// Pages found under magazine/ in the app assets are addressed by asset path with an
			// assets flag, and other pages resolve to a local file through FileLocator. Both forms
			// already carry a query string, so slices can append &start-y.
			if (ReaderApplication.isInAssets(context, "magazine/" + url)) {
				return "magazine/" + longpage.getFull() + "?handle_by_twixl=true&assets=true";
			} else {
				File pdfFile = FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, pageIndex, width, height, false);
				return pdfFile.getPath()+"?handle_by_twixl=true";
			}

		}

		@Override
		protected void onPostExecute(String url) {

			backgroundUrl = url;

			pageWidth = (int) (longpage.getWidth() * ReaderApplication.scale);
			int pageheight = (int) (longpage.getHeight() * ReaderApplication.scale);
			// Integer division counts only full slices; e.g. a scaled height of 4300 with
			// SPLIT_HEIGHT 800 gives 5 slices and leaves 300 pixels for the strip.
			int maximages = pageheight / SPLIT_HEIGHT;
			for (int i = 0; i < maximages; i++) {
				ImageView image = new ImageView(context);
				image.setLayerType(View.LAYER_TYPE_NONE, null);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
				layoutParams.setMargins(0, SPLIT_HEIGHT * i, 0, 0);
				image.setLayoutParams(layoutParams);
				backgroundContainer.addView(image);
				images.add(image);
				imagesRendered.add(false);
			}
			maxImagePosition = maximages;
			lowImageY = 0;
			highImageY = SPLIT_HEIGHT;
			// Loads up to the first three slices, and slice 0 needs no start-y. highImage and
			// highImagePosition end at the number loaded, so one or two slices leave the window
			// shorter and never let it move.
			if (maximages > 0) {
				imagesRendered.set(0, true);
				Picasso.get().load(url).config(Bitmap.Config.RGB_565).resize(pageWidth, SPLIT_HEIGHT).into(images.get(0));
			}
			if (maximages > 1) {
				Picasso.get().load(url + "&start-y=" + SPLIT_HEIGHT).config(Bitmap.Config.RGB_565).resize(pageWidth, SPLIT_HEIGHT).into(images.get(1));
				highImage = 2;
				highImagePosition = 2;
			}
			if (maximages > 2) {
				imagesRendered.set(2, true);
				Picasso.get().load(url + "&start-y=" + SPLIT_HEIGHT * 2).config(Bitmap.Config.RGB_565).resize(pageWidth, SPLIT_HEIGHT).into(images.get(2));
				highImage = 3;
				highImagePosition = 3;
			}

			// Remaining strip below the last full slice
			double remainder = pageheight % SPLIT_HEIGHT;
			// The strip sits at y = SPLIT_HEIGHT * maximages with the leftover height; with 4300
			// and 800 that is 300 pixels at y = 4000.
			if (remainder > 0) {
				imageviewlatest = new ImageView(context);
				Picasso.get().load(url + "&start-y=" + SPLIT_HEIGHT * maximages).config(Bitmap.Config.RGB_565).resize(pageWidth, (int) remainder).into(imageviewlatest);
				imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, (int) remainder);
				layoutParams.setMargins(0, SPLIT_HEIGHT * maximages, 0, 0);
				imageviewlatest.setLayoutParams(layoutParams);
				backgroundContainer.addView(imageviewlatest);
			}

		}

	}

}
