/*
 * Stand-in for the PDF SDK's viewer control (the SDK is commercial and no registry serves it): a
 * plain FrameLayout that shows the current page, fitted, through the Renderer stand-in. It keeps the
 * document, page, layout mode and listeners, goes to a page and tells its page listeners, and turns
 * a tap on a link annotation into the UI extensions manager's link event; any other tap goes to
 * the gesture listeners. No zoom, scrolling or two-page layout.
 */
package com.foxit.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.PDFDoc;
import com.foxit.sdk.pdf.PDFPage;
import com.foxit.sdk.pdf.Renderer;
import com.foxit.sdk.pdf.annots.Link;
import com.foxit.uiextensions.UIExtensionsManager;

import java.util.ArrayList;
import java.util.List;

public class PDFViewCtrl extends FrameLayout {

    public interface IScaleGestureEventListener {
        boolean onScale(ScaleGestureDetector detector);

        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);
    }

    public interface IPageEventListener {
        void onPageChanged(int oldPageIndex, int curPageIndex);
    }

    public interface IGestureEventListener {
        boolean onSingleTapUp(MotionEvent event);
    }

    private final ImageView pageView;
    private final GestureDetector gestureDetector;
    private final List<IPageEventListener> pageListeners = new ArrayList<>();
    private final List<IGestureEventListener> gestureListeners = new ArrayList<>();
    private final List<IScaleGestureEventListener> scaleListeners = new ArrayList<>();
    private UIExtensionsManager manager;
    private PDFDoc doc;
    private PDFPage shownPage;
    private Matrix shownMatrix;
    private int currentPage;
    private int pageLayoutMode;
    private int zoomMode;

    public PDFViewCtrl(Context context) {
        super(context);
        pageView = new ImageView(context);
        addView(pageView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return onTap(event);
            }
        });
        // every tap counts on its own, also when two come quickly
        gestureDetector.setOnDoubleTapListener(null);
    }

    /**
     * Stored but never read, unlike the SDK's control, which sizes pages by this mode; here a page
     * is always fitted to the view.
     */
    public void setZoomMode(int zoomMode) {
        this.zoomMode = zoomMode;
    }

    /**
     * Listeners are kept but never called, because this control handles no pinch; the SDK's
     * control calls them during scale gestures.
     */
    public void registerScaleGestureEventListener(IScaleGestureEventListener listener) {
        scaleListeners.add(listener);
    }

    /**
     * Always 1 here, whereas the SDK returns the control's current zoom factor.
     */
    public float getZoom() {
        return 1f;
    }

    public void setDoc(PDFDoc doc) {
        this.doc = doc;
        this.currentPage = 0;
        showPage();
    }

    /**
     * Stored but never applied: one page is always shown, whereas the SDK's control lays its pages
     * out by this mode.
     */
    public void setPageLayoutMode(int pageLayoutMode) {
        this.pageLayoutMode = pageLayoutMode;
    }

    public void closeDoc() {
        doc = null;
        shownPage = null;
        pageView.setImageBitmap(null);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void registerPageEventListener(IPageEventListener listener) {
        pageListeners.add(listener);
    }

    public void registerGestureEventListener(IGestureEventListener listener) {
        gestureListeners.add(listener);
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public int getPageCount() {
        try {
            return doc == null ? 0 : doc.getPageCount();
        } catch (PDFException e) {
            return 0;
        }
    }

    public boolean gotoPage(int index) {
        if (index < 0 || index >= getPageCount()) {
            return false;
        }
        int oldPage = currentPage;
        currentPage = index;
        showPage();
        for (IPageEventListener listener : pageListeners) {
            listener.onPageChanged(oldPage, index);
        }
        return true;
    }

    public void setUIExtensionsManager(UIExtensionsManager manager) {
        this.manager = manager;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        post(this::showPage);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private void showPage() {
        if (doc == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        try {
            PDFPage page = doc.getPage(currentPage);
            float scale = Math.min(getWidth() / page.getWidth(), getHeight() / page.getHeight());
            int width = Math.max(1, Math.round(page.getWidth() * scale));
            int height = Math.max(1, Math.round(page.getHeight() * scale));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            Matrix matrix = page.getDisplayMatrix(0, 0, width, height, 0);
            new Renderer(bitmap).startRender(page, matrix, null);
            pageView.setImageBitmap(bitmap);
            shownPage = page;
            shownMatrix = matrix;
        } catch (PDFException e) {
            pageView.setImageBitmap(null);
            shownPage = null;
        }
    }

    private boolean onTap(MotionEvent event) {
        try {
            Link link = shownPage == null ? null : shownPage.getLinkAt(shownMatrix, event.getX() - pageView.getLeft(), event.getY() - pageView.getTop());
            if (link != null && manager != null && manager.onLinkTapped(link)) {
                return true;
            }
        } catch (PDFException e) {
            // an unreadable annotation counts as no link
        }
        boolean handled = false;
        for (IGestureEventListener listener : gestureListeners) {
            handled |= listener.onSingleTapUp(event);
        }
        return handled;
    }
}
