/*
 * Wraps a Foxit PDFViewCtrl in a FrameLayout that it fills. It loads a password-protected PDF from
 * disk and strips the Foxit UI extensions down to link handling. A caller constructs the view,
 * then calls one of the public init overloads. These first run the private init(handler), which
 * builds the UIExtensionsManager, the zoom limit and the link listener, and then read the file,
 * load it and pick a page layout. Link taps and PDF errors go to the TWXPdfIHandler passed to
 * init, and clear() closes the document and detaches the activity. The context must be an
 * Activity, because it is cast to one for display metrics and for the manager.
 */
package com.allalin.pdflibrary.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.PDFDoc;
import com.foxit.sdk.pdf.action.URIAction;
import com.foxit.sdk.pdf.annots.Link;
import com.foxit.uiextensions.Module;
import com.foxit.uiextensions.ToolHandler;
import com.foxit.uiextensions.UIExtensionsManager;
import com.allalin.pdflibrary.R;
import com.allalin.pdflibrary.handler.TWXPdfIHandler;
import com.allalin.pdflibrary.models.TWXPdfDocHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class TWXPdfViewer extends FrameLayout {
	protected PDFViewCtrl pdfViewCtrl;
	private UIExtensionsManager manager;
	private TWXPdfIHandler handler;
	private Context context;
	/**
	 * Upper zoom bound read by the scale listener registered in init(handler); setMaxScale can
	 * change it at any time, including after init.
	 */
	private float maxScale = 4.0f;
	private OnTouchInterceptListener onTouchInterceptListener;

	public interface OnTouchInterceptListener {
		public boolean onInterceptTouch(View v, MotionEvent event);
	}


	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(int maxScale) { this.maxScale = maxScale; }

	public OnTouchInterceptListener getOnTouchInterceptListener() {
		return onTouchInterceptListener;
	}

	public void setOnTouchInterceptListener(OnTouchInterceptListener onTouchInterceptListener) {
		this.onTouchInterceptListener = onTouchInterceptListener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		super.setOnTouchListener(l);
		// The PDF control fills this layout and receives the touches, so the same listener is
		// installed on it as well as on this layout.
		pdfViewCtrl.setOnTouchListener(l);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When the listener returns true this layout intercepts the gesture: under Android's
		// ViewGroup rules the child PDF control then gets ACTION_CANCEL and later events go to
		// this view's own onTouchEvent; otherwise the default decision applies.
		if (onTouchInterceptListener != null) {
			if (onTouchInterceptListener.onInterceptTouch(this, ev)) {
				return true;
			}
			return super.onInterceptTouchEvent(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	public TWXPdfViewer(Context context) {
        super(context);
		this.context = context;
        pdfViewCtrl = new PDFViewCtrl(context);
        addView(pdfViewCtrl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public TWXPdfViewer(Context context, AttributeSet attr) {
        super(context, attr);
		pdfViewCtrl = new PDFViewCtrl(context);
		// Unlike the one-argument constructor, this one, which is used when inflating from XML,
		// also sets zoom mode 0 and the library's background colour resource on the control.
		pdfViewCtrl.setZoomMode(0);
		pdfViewCtrl.setBackgroundColor(getResources().getColor(R.color.background));
		this.context = context;

		addView(pdfViewCtrl, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

	public void init(TWXPdfIHandler handler, String pdfFilename, String password) throws Exception {
		this.init(handler, new File(pdfFilename), password);
	}
   
	public void init(TWXPdfIHandler handler, File pdfFile, String password) throws PDFException, IOException {
		// Runs first so the handler is stored before applyTwoUpLayout can report an exception, and
		// so the manager is attached before the document is set.
		this.init(handler);
		// The whole file is read into one byte array sized by its length, and the document is then
		// parsed from memory rather than from the path.
		byte[] buffer = new byte[(int) pdfFile.length()];
		BufferedInputStream in;
		in = new BufferedInputStream(new FileInputStream(pdfFile));
		in.read(buffer, 0, buffer.length);
		in.close();
		PDFDoc document = new PDFDoc(buffer);
		// load throws PDFException, for example on a wrong password; it propagates to the caller
		// instead of reaching the handler.
		document.load(password.getBytes()); // setting the password
		this.pdfViewCtrl.setDoc(document);
		// The layout is chosen only after setDoc, so a PDFException caught inside leaves the
		// document set with the control's current layout.
		applyTwoUpLayout(document);
		
	}

	private void applyTwoUpLayout(PDFDoc document) {
		try {
			// The layout changes only when the helper returns 1; for any other result the control
			// keeps its current layout. Orientation is judged from the default display's pixel
			// size at load time, so 1920x1080 picks mode 5 and 1080x1920 picks mode 1.
			if(TWXPdfDocHelper.getOptimalViewMode(document) == 1){
				DisplayMetrics displaymetrics = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;
				int width = displaymetrics.widthPixels;
				// Landscape shows two pages side by side, portrait a single page
				if(width > height)
					pdfViewCtrl.setPageLayoutMode(5);
				else
					pdfViewCtrl.setPageLayoutMode(1);	
			}
		} catch (PDFException e) {
			// With no handler set, the exception is dropped.
			if (this.handler != null) {
				this.handler.onPDFException(e, context);
			}
		}
	}

	/**
	 * Each step is skipped when its object is null, so calling this before init only closes the
	 * control's document.
	 */
	public void clear() {		
		if(this.pdfViewCtrl!= null)
			this.pdfViewCtrl.closeDoc();
		if(this.manager!= null)
			this.manager.setAttachedActivity(null);
	}

	private void init(TWXPdfIHandler handler) {
		this.handler = handler;
		// Built on the application context, but later attached to the Activity through
		// setAttachedActivity.
		this.manager = new UIExtensionsManager(this.context.getApplicationContext(), this, this.pdfViewCtrl);
		// Set to prevent zooming more than maxScale
		this.pdfViewCtrl.registerScaleGestureEventListener(new PDFViewCtrl.IScaleGestureEventListener() {

			@Override
			public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

				// Enlarging gestures are refused once zoom exceeds maxScale, while shrinking
				// always passes. With maxScale 4 and zoom 4.2, a scale factor of 1.1 returns true
				// and 0.9 returns false; a zoom exactly equal to maxScale still returns false.
				if(scaleGestureDetector.getScaleFactor() >= 1.0f && pdfViewCtrl.getZoom() > maxScale)
					return true;
				return false;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
				return false;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
				// nothing to handle
			}
		});
		// Unregister every tool handler except the link and local modules
		Field[] allFields = ToolHandler.class.getDeclaredFields();
		// Every declared field of ToolHandler is read statically and cast to String. Fields that
		// are not static Strings throw, and the exception is only printed, so the loop moves on.
		// Each non-empty name other than the two kept names is looked up and unregistered if a
		// handler is registered under it.
		for (Field field : allFields) {
			try {
				String name = (String)field.get(null);
				if(name!=null && !name.isEmpty() && !name.equals("Link Module")
						&& !name.equals("Local Module")) {
					ToolHandler toolHandler = manager.getToolHandlerByType(name);
					if (toolHandler != null) {
						manager.unregisterToolHandler(toolHandler);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// Unload every module except the link and local modules
		Field[] allModuleFields = Module.class.getDeclaredFields();
		// Applies the same name filter to Module's fields, but matching modules are unloaded
		// rather than unregistered.
		for (Field field : allModuleFields) {
			try {
				String name = (String)field.get(null);
				if(name!=null && !name.isEmpty() && !name.equals("Link Module")
						&& !name.equals("Local Module")) {
					Module module = manager.getModuleByName(name);
					if (module != null) {
						module.unloadModule();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		this.manager.enableLinks(true);
		// Casts the context to Activity; a non-Activity context throws ClassCastException here.
		this.manager.setAttachedActivity((Activity) this.context);
		this.manager.setLinkEventListener(new UIExtensionsManager.ILinkEventListener() {

			@Override
			public boolean onLinkTapped(UIExtensionsManager.LinkInfo info) {

				// Only links whose action is a URIAction are consumed by returning true, even when
				// no handler is set. Other annotations or actions return false and are left to the
				// default handling.
				if (info.link instanceof Link) {
					Link link = (Link) info.link;

					try {
						if (link.getAction() instanceof URIAction) {
							URIAction urlAction = (URIAction) link.getAction();
							if (TWXPdfViewer.this.handler != null) {
							    String url = urlAction.getURI();
                                // Only these two escapes are decoded: "a%20b%2Bc" becomes "a b+c",
                                // and other percent sequences pass through unchanged.
                                url = url.replace("%20", " ").replace("%2B", "+");
                                TWXPdfViewer.this.handler.onLinkClicked(url, context, pdfViewCtrl);
                            }
							return true;
						}
					} catch (PDFException e) {

						// A failure reading the action is reported, and the tap falls through to
						// return false.
						if (TWXPdfViewer.this.handler != null) TWXPdfViewer.this.handler.onPDFException(e, context);
					}

				}
				return false;
			}
		});

		setBackgroundColor(getResources().getColor(android.R.color.transparent));

		this.manager.setLinkHighlightColor(Color.TRANSPARENT);
		// Installed last, after the tool handlers, modules and link listener have been configured.
		this.pdfViewCtrl.setUIExtensionsManager(this.manager);
	}
	/**
	 * Get current page index. Page index starts from 0. 0 means first page.
	 * @return int - page index
	 */
	public int getCurrentPage() {
		return pdfViewCtrl.getCurrentPage();
	}
	/**
	 * Register page events listener.
	 * @param listener Page events listener.
	 */
	public void registerPageEventListener(PDFViewCtrl.IPageEventListener listener) {
		pdfViewCtrl.registerPageEventListener(listener);
	}
	/**
	 * Register gesture events listener.
	 * @param listener Gesture events listener.
	 */
	public void registerGestureEventListener(PDFViewCtrl.IGestureEventListener listener) {
		pdfViewCtrl.registerGestureEventListener(listener);
	}
	/**
	 * Changes the current page to the page specified by index, whose page index starts from 0.
	 * Does nothing if the index is negative, no document is loaded or the index is out of range.
	 * @param index 0, 1, 2, ... 
	 */
	public void gotoPage(int index) {
		if (index < 0) {
		    return;
		}
		if (this.pdfViewCtrl.getDoc() != null && (index < this.pdfViewCtrl.getPageCount())) {
			this.pdfViewCtrl.gotoPage(index);
		}	
	}

	/**
	 * Get total page count. Returns 0 if it cannot be retrieved.
	 * @return total page count
	 */
	public int getPageCount() {
		try {
			return this.pdfViewCtrl.getPageCount();
		} catch (Exception ex) {
			//will return 0
		}
		return 0;
	}
}
