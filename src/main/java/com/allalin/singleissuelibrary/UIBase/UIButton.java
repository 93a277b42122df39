/*
 * Shows a button's image in an image view and swaps it for a second "click" image each time toggle
 * runs. The constructor resolves each PDF image to a path carrying query flags. That path is
 * either an assets path under magazine/ or a file path from FileLocator, and Picasso loads it at
 * the scaled size. Any other image goes to DrawableLoadImageWorkerTask at the unscaled size. The
 * resolved PDF paths are kept in normalFile and clickFile so toggle can load them again, and
 * toggle picks the image from the TMButton's own visibility state before flipping that state.
 */
package com.allalin.singleissuelibrary.UIBase;

import android.graphics.Color;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.bitmap.DrawableLoadImageWorkerTask;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.TMButton;

public class UIButton extends AppCompatImageView {

    TwixlReaderAndroidActivity mActivity;

    private TMButton mButton;

    /**
     * Resolved PDF path of the normal image with its query flags; it stays null when the normal
     * image does not end in .pdf.
     */
    private String normalFile;
    /**
     * Resolved PDF path of the click image; it stays null unless the click image ends in .pdf.
     */
    private String clickFile;

    public UIButton(TwixlReaderAndroidActivity activity, TMButton button) {
        super(activity);
        TMLog.ed(UIButton.class, "createButton");

        mActivity = activity;
        mButton = button;

        // make sure button is always reset when redrawing
        mButton.reset();

        setLayerType(View.LAYER_TYPE_NONE, null);
        // A half-transparent magenta background (alpha 125 of 255) marks the button's area when
        // interactive elements are to be shown.
        if (PlistProperties.showInteractiveElements()) {
            setBackgroundColor(Color.argb(125, 255, 0, 255));
        }

        // An empty normal name leaves the view without an image, and getNormal must not return
        // null here because equals is called on it.
        if (!button.getNormal().equals("")) {
            if (mButton.getNormal().endsWith(".pdf")) {
                if (ReaderApplication.isInAssets(activity, "magazine/" + mButton.getNormal())) {
                    normalFile = "magazine/" + mButton.getNormal() + "?handle_by_twixl=true&assets=true";
                } else {
                    normalFile = FileLocator.getPathForUrl(mButton.getNormal(), ReaderApplication.readeractivity, 0, mButton.getScaledW(), mButton.getScaledH(), true).getPath() + "?handle_by_twixl=true";
                }
                // The page parameter is joined with & because the path already holds a query after
                // the question mark.
                Picasso.get().load(normalFile + "&page=0").resize(button.getScaledW(), button.getScaledH()).centerInside().into(this);
            } else {
                // Images that are not PDFs are decoded by the worker task at the unscaled width
                // and height.
                new DrawableLoadImageWorkerTask(this, 0, button.getW(), button.getH(), true).execute(mButton.getNormal());
            }
        }
        // A PDF click image is resolved the same way as a PDF normal one, whatever the normal image is.
        if (mButton.getClick() != null && mButton.getClick().endsWith(".pdf")) {
            if (ReaderApplication.isInAssets(activity, "magazine/" + mButton.getClick())) {
                clickFile = "magazine/" + mButton.getClick() + "?handle_by_twixl=true&assets=true";
            } else {
                clickFile = FileLocator.getPathForUrl(mButton.getClick(), ReaderApplication.readeractivity, 0, mButton.getScaledW(), mButton.getScaledH(), true).getPath() + "?handle_by_twixl=true";
            }
        }
        // The tag is the normal image name and stays unset when that name is empty.
        if (!mButton.getNormal().equals("")) {
            setTag(mButton.getNormal());
        }
    }

    /**
     * Switches between the normal and the click image.
     */
    public void toggle() {
        TMLog.ed(UIButton.class, "toggle");

        // Nothing is loaded or flipped unless both a click and a normal image are named; the
        // model's state is flipped only after the load has been started.
        if (mButton != null && mButton.getClick() != null) {
            if (!mButton.getClick().equals("")) {
                if (!mButton.getNormal().equals("")) {

                    if (mButton.normalIsVisible()) {
                        if (mButton.getClick().endsWith(".pdf")) {
                            Picasso.get().load(clickFile + "&page=0").resize(mButton.getScaledW(), mButton.getScaledH()).centerInside().into(this);
                        } else {
                            new DrawableLoadImageWorkerTask(this, 0, mButton.getW(), mButton.getH(), true).execute(mButton.getClick());
                        }

                    } else {
                        if (mButton.getNormal().endsWith(".pdf")) {
                            Picasso.get().load(normalFile + "&page=0").resize(mButton.getScaledW(), mButton.getScaledH()).centerInside().into(this);
                        } else {
                            new DrawableLoadImageWorkerTask(this, 0, mButton.getW(), mButton.getH(), true).execute(mButton.getNormal());
                        }

                    }
                    mButton.toggle();
                }
            }
        }
    }
}
