package com.allalin.singleissuelibrary.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.TWXViewHelper;
import com.allalin.singleissuelibrary.extra.TMLog;

public class TMViewPager extends ViewPager {

    /*
     * This TMViewPager extends the default ViewPager in order to force a horizontal swipe.
     * TMViewPager interferes with the way the scrollviews work within the ViewPager fragments.
     * Intercepted touches that our not horizontal are not handled by the ViewPager and therefore
     * the scrollviews are working as expected.
     *
     * It also simplifies the way we switch between fragments. It makes sure that the
     * ViewPagerScroller is adjusted for the quick switch.
     */

    private boolean enabled;
    private float startx, starty;
    private TwixlReaderAndroidActivity activity;
    @Nullable
    private Boolean scrollDetected = false;

    public TMViewPager(Context context) {
        super(context);
    }

    public TMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        TMLog.ed(this.getClass(), "onTouchEvent");
        TMLog.ed(this.getClass(), "Action:" + ev.getAction());

        // The flag is reset at gesture end, so the next gesture is evaluated from scratch.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            this.scrollDetected = false;
        }

        // With paging disabled, touches are never consumed here.
        return enabled && super.onTouchEvent(ev);
    }

    public void linkActivity(TwixlReaderAndroidActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        TMLog.ed(this.getClass(), "onInterceptTouchEvent");
        // The start point is recorded on down. Later events are measured against it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startx = ev.getX();
            starty = ev.getY();
        }

        // Keep re-evaluating the gesture until a horizontal scroll has been detected.
        if (this.scrollDetected == null || !this.scrollDetected) {
            // The argument order is starty before startx.
            this.scrollDetected = TWXViewHelper.isScrollingHorizontally((float) ReaderApplication.screenDensity, this.starty, this.startx, ev);
        }

        try {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.scrollDetected = false;
                    return enabled && super.onInterceptTouchEvent(ev);
                // During a move, touches are intercepted only once the gesture is horizontal.
                // Vertical drags stay with the child scroll views.
                case MotionEvent.ACTION_MOVE:
                    if (this.scrollDetected != null && this.scrollDetected) {
                        return enabled;
                    } else {
                        return false;
                    }
            }
            return enabled && super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            // Any exception in the checks above falls back to the paging flag alone.
            return enabled;
        }
    }

    //*******************************************************/
    //* Public functions to handle the TwixlReaderActivity
    //*******************************************************/

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void next() {
        TMLog.ed(this.getClass(), "next");
        // Does nothing on the last article, and previous does nothing on the first.
        if (ReaderApplication.currentArticle < getTotalItems() - 1) {
            setActiveItem(ReaderApplication.currentArticle + 1);
        }
    }

    public void previous() {
        TMLog.ed(this.getClass(), "previous");
        if (ReaderApplication.currentArticle != 0) {
            setActiveItem(ReaderApplication.currentArticle - 1);
        }
    }

    public void first() {
        TMLog.ed(this.getClass(), "first");
        if (ReaderApplication.currentArticle != 0) {
            setActiveItem(0);
        }
    }

    public void last() {
        TMLog.ed(this.getClass(), "last");
        if (ReaderApplication.currentArticle != getTotalItems() - 1) {
            setActiveItem(getTotalItems() - 1);
        }
    }

    //*******************************************************/
    //* Private functions
    //*******************************************************/

    private void setActiveItem(int index) {
        TMLog.ed(this.getClass(), "setActiveItem");
        // A zero-duration scroller makes setCurrentItem jump without animation. The 250 ms default
        // is restored only after the jump has started, so swipes animate normally again.
        ViewPagerScroller scroller = new ViewPagerScroller(getContext());
        scroller.setInstantSpeed(this);
        setCurrentItem(index);
        scroller.setDefaultSpeed(this);
    }

    private int getTotalItems() {
        // linkActivity must be called before any navigation method, or this throws.
        return activity.getTotalItems();
    }

}
