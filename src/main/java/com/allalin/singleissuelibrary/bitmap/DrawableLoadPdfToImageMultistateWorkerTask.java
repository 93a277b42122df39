/*
 * Loads a PDF page as an image through Picasso and notifies a MultistateViewFlipper when the load
 * ends. It is not a background task itself. execute resolves the path to either a bundled asset or
 * a FileLocator path, appends the page and colour as query parameters, and lets Picasso fetch,
 * resize and place the image asynchronously. Both the view and the flipper are held weakly. The
 * flipper gets postExecute(type) whether the load succeeds or fails.
 */
package com.allalin.singleissuelibrary.bitmap;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.UIBase.multistate.MultistateViewFlipper;

import java.lang.ref.WeakReference;

public class DrawableLoadPdfToImageMultistateWorkerTask {
    private final WeakReference<ImageView> imageViewReference;
    private int pageNumber;
    private double width;
    private double height;
    private boolean transparency;
    private WeakReference<MultistateViewFlipper> multistate;
    private String type;

    public DrawableLoadPdfToImageMultistateWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency, MultistateViewFlipper multistate, String type) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
        this.transparency = transparency;
        this.multistate = new WeakReference<MultistateViewFlipper>(multistate);
        this.type = type;
    }

    public void execute(String... params) {
        String path = params[0];
        // The image view must still be reachable when execute runs, or get() returns null here.
        Context ctx = imageViewReference.get().getContext();
        String url = "";
        if (ReaderApplication.isInAssets(ctx, "magazine/" + path)) {
            url = "magazine/" + path + "?handle_by_twixl=true&assets=true";
        } else {
            url = FileLocator.getPathForUrl(path, ReaderApplication.readeractivity, pageNumber, (int) width, (int) height, transparency).getPath() + "?handle_by_twixl=true";
        }

        // Both URL forms already contain a '?', so further parameters are joined with '&'. A
        // transparency of true gives color=0 and false gives color=-1. The size is truncated to
        // int, so 767.9 becomes 767.
        Picasso.get().load(url + "&page=" + pageNumber + "&color=" + (transparency ? 0 : -1)).resize((int) width, (int) height).centerInside()
                .into(imageViewReference.get(), new Callback() {
                    @Override
                    public void onSuccess() {
                        // The flipper is checked on each call because it may have been collected
                        // while Picasso was loading.
                        if (multistate.get() != null)
                            multistate.get().postExecute(type);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (multistate.get() != null)
                            multistate.get().postExecute(type);
                    }
                });

    }

}
