/*
 * Loads a page image off the main thread, puts it into an ImageView, then tells a
 * MultistateViewFlipper that the load finished. The constructor fixes the page number, target size
 * and transparency flag. execute is then called with the image URL. doInBackground passes the URL
 * and those values to TMFile.loadImage, and onPostExecute, on the main thread, sets the result and
 * calls postExecute with the stored type.
 */
package com.allalin.singleissuelibrary.bitmap;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.singleissuelibrary.UIBase.multistate.MultistateViewFlipper;
import com.allalin.singleissuelibrary.extra.TMFile;

import java.lang.ref.WeakReference;

public class DrawableLoadImageMultistateWorkerTask extends AsyncTask<String, Void, Drawable> {
    /**
     * Held weakly so a pending task does not keep a discarded view alive, while the flipper in
     * multistate is held strongly.
     */
    private final WeakReference<ImageView> imageViewReference;
    private int pageNumber;
    private double width;
    private double height;
    private boolean transparency;
    private MultistateViewFlipper multistate;
    private String type;

    public DrawableLoadImageMultistateWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency, MultistateViewFlipper multistate, String type) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
        this.transparency = transparency;
        this.multistate = multistate;
        this.type = type;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        String url = params[0];
        // An empty URL skips loading. The null result then means onPostExecute neither sets an
        // image nor notifies the flipper.
        if (!url.equals("")) {
            return TMFile.loadImage(url, pageNumber, width, height, transparency);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable bitmap) {
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageDrawable(bitmap);
                multistate.postExecute(type);
            }
        }
    }


}
