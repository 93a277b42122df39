package com.allalin.singleissuelibrary.UIBase.imagesequence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.allalin.singleissuelibrary.Analytics;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.ImageSequence;
import com.allalin.singleissuelibrary.model.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is the class that handles all the graphical parts. The UIImageSquence only creates the type. 
 */
public class ImageSequenceView extends AppCompatImageView{
	
	private ImageSequence imageSequence;
	
	private Runnable runnable;
	/**
	 * Accumulated horizontal swipe distance. The shown frame is totalX divided by the frame width.
	 */
	private double totalX = 0;
	private int image = 0;
	private int previousImage = 0;
	private GestureDetector mGestureDetector;
	private Handler refresh = new Handler();
	private boolean autoplayTriggered = false;
	private Bitmap bufferBitmap;
	private BitmapFactory.Options mBitmapOptions = null; //Used as a buffer to speed up image loading
	private boolean analyticsSend = false;
	
	public ImageSequenceView(Context context, AttributeSet attrs, ImageSequence imageSequence) {
		super(context, attrs);
		this.imageSequence = imageSequence;
		init();
	}
	
	// INIT
	// ====================================================================================================================================================
	
	/**
	 * init the touch and image	
	 */
	private void init(){
		TMLog.ed(this.getClass(), "init");
		mGestureDetector = new GestureDetector(getContext(), new GestureListener(), null, true);
		
		analyticsSend = false;
		
		setImageDrawable(TMFile.loadImage(imageSequence.getFirstImageUrl(), 0, 0, 0, false));
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		if(imageSequence.isReverse()){
			// Reverse sequences start on the last frame. The cast applies to getW only. With w
			// 1000 and count 10 this gives 1000/10*10-1 = 999, frame 9.
			totalX = (int)imageSequence.getW()/imageSequence.getCount()*imageSequence.getCount()-1;
			image = imageSequence.getCount()-1; 
			previousImage = imageSequence.getCount()-1;
		}
		
		runnable = new Runnable(){
            public void run(){
                
            	// Advances one frame per interval. Looping sequences wrap to the other end.
            	// Non-looping ones stop at either end without reposting.
            	int endImage = imageSequence.getCount()-1;
            	
            	if(imageSequence.isReverse()){
            		image--;
            	} else {
            		image++;
            	}
            	
            	if(imageSequence.isLoop()){
                	if(image > endImage){ image = 0; } else if(image < 0){ image = endImage; }
                	renderImageSequence();
                	refresh.postDelayed(runnable, (long) imageSequence.getInterval());
                }else{
                	// Returning without reposting ends autoplay, leaving image one step past the
                	// end.
                	if(image > endImage || image < 0) return;
                	renderImageSequence();
                	refresh.postDelayed(runnable, (long) imageSequence.getInterval());
                }
            }
        };
        
	}
	
	/**
	 * Starts the autoplay, if the sequence has autoplay enabled.
	 */
	public void runAutoPlay(){
		if(imageSequence.isAutoPlay()){
			// The guard keeps the runnable from being posted twice, which would double the frame
			// rate.
			if(autoplayTriggered != true){
				autoplayTriggered = true;
				// The first step waits the start delay plus one interval.
				refresh.postDelayed(runnable, (long) (imageSequence.getDelay()+imageSequence.getInterval()));
			}
		}
	}
	
	/**
	 * Stops the autoplay.
	 */
	public void stopAutoPlay(){
		autoplayTriggered = false;
		refresh.removeCallbacks(runnable);
	}
	
	/**
	 * Stops the sequence and releases the shown image.
	 */
	public void cleanUp(){
		TMLog.ed(this.getClass(), "cleanUp");
		refresh.removeCallbacks(runnable); 
		// This goes through the override below. The drawable is null then, so no dither is set.
		setImageBitmap(null);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm){
		TMLog.ed(this.getClass(), "setImageBitmap");
		super.setImageBitmap(bm);
		Drawable dr = getDrawable();
		if (dr != null)
			dr.setDither(true);
	}
	
	// LISTENERS
	// ====================================================================================================================================================
	
	/**
	 * Intercepts the touch movements - Intercept them all the way up, else the viewpager swipe will commence.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		TMLog.ed(this.getClass(), "onTouchEvent");
		if(imageSequence.isAllowSwiping()){
			// Keeps the ancestor three levels up from taking the gesture, so a horizontal drag
			// scrubs frames instead of paging.
			getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
			
	        boolean handled = mGestureDetector.onTouchEvent(event);
	        int action = event.getAction();
	        int evcode = action & MotionEvent.ACTION_MASK;
	        
	        switch (evcode) {
	            case MotionEvent.ACTION_MOVE:
	            	if(!analyticsSend){
	            		this.analyticsSend = true;
	            		Analytics.trackPageView(false, new String[]{"imagesequence",this.imageSequence.getAnalyticsName()});
	            	}
	            	// onScroll has already updated image inside the detector call above. This
	            	// draws the new frame.
	            	renderImageSequence();
	                break;
	        }
	
	        return handled;
		} else {
			// With swiping off, touches are only consumed for tap play/pause on autoplay
			// sequences. Otherwise false lets the parent handle them.
			if(imageSequence.isAutoPlay() && imageSequence.isTapPlayPause()){
				return mGestureDetector.onTouchEvent(event);
			} else {
				return false;
			}
		}
    }
	
	/**
	 * The gestureLister
	 */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) { return true; }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	if(autoplayTriggered){
        		stopAutoPlay();
        	} else {
        		runAutoPlay();
        	}
        	
            return super.onSingleTapConfirmed(e);
        }
        
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
			// Scrubbing is only done for sequences without autoplay.
			if(imageSequence.isAutoPlay() != true){
				TMLog.ed(this.getClass(), "onScroll");
				
				// E.g. w 1000 and count 10 give a frameWidth of 100 and an onePassWidth of 999, so
				// totalX 0..999 maps to frames 0..9.
				int frameWidth = (int)imageSequence.getW()/imageSequence.getCount();
		        int onePassWidth = imageSequence.getCount()*frameWidth-1;
		        
		        // distanceX is positive when the finger moves left. Negating it makes a reverse
		        // sequence advance on a rightward drag.
		        if(imageSequence.isReverse()){ distanceX = - distanceX; }
		        
		        if(imageSequence.isLoop()){
		        	// Looping wraps past either end to the opposite end. Non-looping clamps at the
		        	// ends.
		        	if (totalX + distanceX > onePassWidth) {
		                totalX = 0;
		            } else if ((totalX + distanceX) < 0) {
		                totalX = onePassWidth;                    
		            } else {
		        		totalX = totalX + distanceX;
		        	}
		        }else{ // stop when at end
		        	if (totalX + distanceX > onePassWidth ) {
		                totalX = onePassWidth;
		            } else if ((totalX + distanceX) < 0) {
		                totalX = 0;                
		            } else {
		        		totalX = totalX + distanceX;
		        	}
		        }
		        // Integer division, e.g. a totalX of 250 with a frameWidth of 100 shows frame 2.
		        image = (int)(totalX / frameWidth);
			}
			
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
    }
    
    // LOAD IMAGES
    // ====================================================================================================================================================
    
    /**
     * Render the imageSequence based on the imageNumber
     */
    public void renderImageSequence(){
    	TMLog.ed(this.getClass(), "renderImageSequence");
    	
    	// Frames are only reloaded on change. previousImage starts equal to image, so the first
    	// image set in init is not decoded again.
    	if(image != previousImage){
	    	previousImage = image;
	    	String number = "";
	    	
	    	// Frame numbers are zero-padded to three digits, e.g. 7 becomes "007" and 42 becomes
	    	// "042". 1000 and above keep all their digits.
	    	if(image < 10){
	    		number = "00"+image;
	    	} else if(image < 100){
	    		number = "0"+image;
	    	} else {
	    		number = image+"";
	    	}                	
	    	
	    	try {
	            if (ReaderApplication.appType == Publication.Type.magazine) {
	                // The frame file name is basepath, "_", the padded number, "." and the format.
	                try (InputStream is = ReaderApplication.getAppContext().getAssets().open("magazine/" + imageSequence.getBasepath() + "_" + number + "." + imageSequence.getFormat())) {
	                    loadImageFromAssets(false, is);
	                }
	            } else {
	                File frameFile = FileLocator.getPathForUrl(imageSequence.getBasepath() + "_" + number + "." + imageSequence.getFormat(),ReaderApplication.readeractivity,0,0,0,false);
	                loadImageFromSD(false, frameFile);
	            }
	        	// bufferBitmap is the shared decode buffer, so the same bitmap instance is usually set
	        	// again with new pixels.
	        	setImageBitmap(bufferBitmap);
	        } catch (OutOfMemoryError e) {
	        	TMLog.e(this.getClass(),"OutOfMemory", e);
	            // The frame stays as it was. previousImage is already updated, so this frame is
	            // not retried until the index changes.
	            ReaderApplication.lowMemoryDevice = true;
	        } catch (IOException e) {
			}
    	}
    }

    /**
     * A version of loadImageFromSD with InputStream
     *
     * @param newBuffer true to create a new buffer instead of reusing the current one
     * @param stream    the image data
     */
    private void loadImageFromAssets(boolean newBuffer, InputStream stream) throws IOException {
        TMLog.ed(this.getClass(), "loadImageFromSD");
        // Every decode but the first reads the stream again from here
        stream.mark(Integer.MAX_VALUE);

        // On the first call, or when forced, only the bounds are decoded. A buffer of exactly that
        // size is then allocated and decoded into.
        if (mBitmapOptions == null || newBuffer) {
            // Create a buffer that can hold the biggest image to be loaded
            mBitmapOptions = new BitmapFactory.Options();

            // Decode only the dimensions to be able to create a new
            // bitmap to be reusable.
            mBitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, mBitmapOptions);
            stream.reset();

            bufferBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);

            // Now load the actual bitmap into the buffer
            mBitmapOptions.inJustDecodeBounds = false;
            // With inBitmap set, later frames are decoded into this buffer and have to fit it.
            mBitmapOptions.inBitmap = bufferBitmap;
            mBitmapOptions.inSampleSize = 1;
            mBitmapOptions.inScaled = false;
            mBitmapOptions.inPurgeable = true;
            BitmapFactory.decodeStream(stream, null, mBitmapOptions);
        } else {
            // Recycle the already decoded bitmap to increase performance
            mBitmapOptions.inBitmap = bufferBitmap;
            try {
                // When a frame cannot be decoded into the buffer, the retry with true allocates a
                // new buffer sized to that frame.
                bufferBitmap = BitmapFactory.decodeStream(stream, null, mBitmapOptions);
            } catch (IllegalArgumentException ex) {
                // This exception is fired when android is not able to recycle
                stream.reset();
                loadImageFromAssets(true, stream);
            }
        }
    }

    /**
     * This reads in the image. Bitmap options is in for performance reasons, we don't want to create a new object. We reuse them.
     *
     * @param newBuffer true to create a new buffer instead of reusing the current one
     * @param file      the image file
     */
    private void loadImageFromSD(boolean newBuffer, File file) throws IOException {
        TMLog.ed(this.getClass(), "loadImageFromSD");
        try {
            // Same buffer logic as loadImageFromAssets. Each decode here opens a fresh
            // FileInputStream on the file, and closes it.
            if (mBitmapOptions == null || newBuffer) {
                // Create a buffer that can hold the biggest image to be loaded
                mBitmapOptions = new BitmapFactory.Options();

                // Decode only the dimensions to be able to create a new
                // bitmap to be reusable.
                mBitmapOptions.inJustDecodeBounds = true;
                try (InputStream bounds = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(bounds, null, mBitmapOptions);
                }

                bufferBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);

                // Now load the actual bitmap into the buffer
                mBitmapOptions.inJustDecodeBounds = false;
                mBitmapOptions.inBitmap = bufferBitmap;
                mBitmapOptions.inSampleSize = 1;
                mBitmapOptions.inScaled = false;
                mBitmapOptions.inPurgeable = true;
                try (InputStream frame = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(frame, null, mBitmapOptions);
                }
            } else {
                // Recycle the already decoded bitmap to increase performance
                mBitmapOptions.inBitmap = bufferBitmap;
                try (InputStream frame = new FileInputStream(file)) {
                    bufferBitmap = BitmapFactory.decodeStream(frame, null, mBitmapOptions);
                } catch (IllegalArgumentException ex) {
                    // This exception is fired when android is not able to recycle
                    loadImageFromSD(true, file);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged. bufferBitmap keeps its previous content and is still shown by
            // the caller.
            TMLog.e(this.getClass(), "loadImageFromSD", e);
        }
    }
}
