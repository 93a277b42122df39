/*
 * Loads an image for an ImageView like the multistate task does, but without notifying any
 * flipper. The URL given to execute is loaded in the background by TMFile.loadImage, using the
 * page number, size and transparency captured at construction. The drawable is then set on the
 * view on the main thread.
 */
package com.allalin.singleissuelibrary.bitmap;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.singleissuelibrary.extra.TMFile;

import java.lang.ref.WeakReference;

public class DrawableLoadImageWorkerTask extends AsyncTask<String, Void, Drawable> {
    private final WeakReference<ImageView> imageViewReference;
    private int pageNumber;
    private double width;
    private double height;
    private boolean transparency;

    public DrawableLoadImageWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
        this.transparency = transparency;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        String url = params[0];
        if (!url.equals("")) {
            return TMFile.loadImage(url, pageNumber, width, height, transparency);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable bitmap) {
        // The ImageView is left unchanged when the drawable is null (an empty URL, or null from
        // loadImage) or when the view has been collected.
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageDrawable(bitmap);
            }
        }
    }


}
