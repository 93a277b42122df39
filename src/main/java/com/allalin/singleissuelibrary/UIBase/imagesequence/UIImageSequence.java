/*
 * Wraps an ImageSequenceView in a RelativeLayout that it fills in both directions, built with the
 * activity as context and no attributes. The inner view is held in a public field, so its playback
 * and clean-up methods are reached through that field.
 */
package com.allalin.singleissuelibrary.UIBase.imagesequence;

import android.widget.RelativeLayout;

import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.ImageSequence;

public class UIImageSequence extends RelativeLayout {

    public ImageSequenceView imageSequenceView;

    public UIImageSequence(TwixlReaderAndroidActivity activity, ImageSequence imageSequence) {
        super(activity);
        TMLog.ed(this.getClass(), "createImageSequence");

        imageSequenceView = new ImageSequenceView(activity, null, imageSequence);

        addView(imageSequenceView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    }

}
