package com.allalin.singleissuelibrary.util;

import com.allalin.singleissuelibrary.extra.TMLog;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {

    /**
     * IDs come from one process-wide counter starting at 1.
     */
    public static int getNextViewId() {
        return generatePreJellyBeanViewId();
    }

    private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link android.view.View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    private static int generatePreJellyBeanViewId() {
        TMLog.ed(ViewUtil.class, "generatePreJellyBeanViewId");
        // compareAndSet fails if another thread moved the counter between get and set. The loop
        // then retries, so concurrent callers never receive the same value before wraparound.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
