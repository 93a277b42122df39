/*
 * A bare RelativeLayout subclass that is built from a Context alone and adds no fields or
 * behaviour.
 */
package com.allalin.singleissuelibrary.UIBase.longpage;

import android.content.Context;
import android.widget.RelativeLayout;

public class LongpageBackgroundContainer extends RelativeLayout {

    public LongpageBackgroundContainer(Context context) {
        super(context);
    }
}
