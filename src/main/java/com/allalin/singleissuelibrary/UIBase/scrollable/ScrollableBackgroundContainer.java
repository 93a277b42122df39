/*
 * Plain RelativeLayout that ScrollableHorizontalView fills with the background image or its tiles,
 * beneath the interactive layer.
 */
package com.allalin.singleissuelibrary.UIBase.scrollable;

import android.content.Context;
import android.widget.RelativeLayout;

public class ScrollableBackgroundContainer extends RelativeLayout {

    public ScrollableBackgroundContainer(Context context) {
        super(context);
    }

}
