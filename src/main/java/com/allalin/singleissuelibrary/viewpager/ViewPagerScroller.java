/*
 * Scroller that ignores the duration a pager asks for and uses its own fixed duration, installed
 * into a ViewPager by reflection. TMViewPager sets instant speed, changes the item, and then
 * restores the 250 ms default through a fresh instance.
 */
package com.allalin.singleissuelibrary.viewpager;

import android.content.Context;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.allalin.singleissuelibrary.extra.TMLog;

import java.lang.reflect.Field;

public class ViewPagerScroller extends Scroller {

    /**
     * Duration in milliseconds, used until setFixedDuration or setViewPagerSpeed changes it.
     */
    private int mDuration = 5 * 1000;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    public void setFixedDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        TMLog.ed(this.getClass(), "startScroll");
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        TMLog.ed(this.getClass(), "startScroll fixed");
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    public void setInstantSpeed(ViewPager viewpager) {
        setViewPagerSpeed(0, viewpager);
    }

    public void setDefaultSpeed(ViewPager viewPager) {
        int defaultDuration = 250;
        setViewPagerSpeed(defaultDuration, viewPager);
    }

    public void setViewPagerSpeed(int duration, ViewPager viewPager) {
        TMLog.ed(this.getClass(), "setViewPagerSpeed");
        try {
            Field scrollerField;
            // mScroller is a private ViewPager field. If the lookup or assignment fails, the error
            // is logged and the pager keeps its current scroller, though this object's duration
            // has already changed.
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            this.setFixedDuration(duration);
            scrollerField.set(viewPager, this);
        } catch (Exception e) {
            TMLog.e(this.getClass(), "Exception while setting viewpager speed");
        }
    }

}
