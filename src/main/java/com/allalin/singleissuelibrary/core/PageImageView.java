/*
 * Loads the rendered image of one page into this view through Picasso and tells an optional
 * listener when the attempt ends. The request path is either a bundled asset under "magazine/" or
 * a path built by FileLocator, with the page's zero-based index added as a query parameter. The
 * imageLoaded flag is set only in the Picasso callbacks, and it makes later render calls skip
 * loading. reset clears the image, the flag and any pending request, so the next render loads the
 * image again.
 */
package com.allalin.singleissuelibrary.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Page;

public class PageImageView extends AppCompatImageView {

    /**
     * The page model whose file name, number and size are used to build every request.
     */
    private Page page;
    /**
     * True only after a Picasso success callback. It is false again after an error or a reset.
     */
    private boolean imageLoaded;
    private AsyncTask<Void, Void, String> asyncTask;
    private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;

    public PageImageView(Context context, Page page) {
        super(context);

        this.page = page;
        this.setLayerType(View.LAYER_TYPE_NONE, null);

    }

    public void render(final ArticleLoadingListener articleLoadingListener) {
        TMLog.ed(getClass(), "render");
        if (!isImageLoaded()) {
            // PDF pages are decoded as RGB_565, which uses 2 bytes per pixel instead of the 4
            // bytes of ARGB_8888. Other files use Picasso's default config.
            if (page.getFull().endsWith(".pdf")) {
                String pdf = page.getFull();
                // Page numbers are one-based strings, so "3" becomes index 2. A non-numeric value
                // makes parseInt throw NumberFormatException.
                int pageNum = Integer.parseInt(page.getNumber()) - 1;
                // Target size is the page size times the app scale, truncated. For example, a
                // width of 768 at scale 1.5 gives 1152.
                int targetW = (int) (page.getWidth() * ReaderApplication.scale);
                int targetH = (int) (page.getHeight() * ReaderApplication.scale);
                String requestUrl;

                if (ReaderApplication.isInAssets(getContext(), "magazine/" + page.getFull())) {
                    requestUrl = "magazine/" + page.getFull() + "?handle_by_twixl=true&assets=true";
                } else {
                    requestUrl = FileLocator.getPathForUrl(pdf, ReaderApplication.readeractivity, pageNum, targetW, targetH, false).getPath() + "?handle_by_twixl=true";
                }

                // Both path forms already contain a "?" query, so the page index is appended with
                // "&". fit() waits until the view has been measured, and centerInside keeps the
                // aspect ratio.
                Picasso.get().load(requestUrl + "&page=" + pageNum).config(Bitmap.Config.RGB_565).fit().centerInside().into(this, new Callback() {
                    @Override
                    public void onSuccess() {
                        imageLoaded = true;

                        if (articleLoadingListener != null)
                            articleLoadingListener.articleLoaded();

                    }

                    @Override
                    public void onError(Exception e) {
                        // The listener is also told on failure, so a caller waiting for the page
                        // is not left hanging. Because the flag stays false, the next render tries
                        // again.
                        imageLoaded = false;

                        if (articleLoadingListener != null)
                            articleLoadingListener.articleLoaded();

                    }
                });
            } else {
                String requestUrl;

                if (ReaderApplication.isInAssets(getContext(), "magazine/" + page.getFull())) {
                    requestUrl = "magazine/" + page.getFull() + "?handle_by_twixl=true&assets=true";

                } else {
                    requestUrl = FileLocator.getPathForUrl(page.getFull(), ReaderApplication.readeractivity, Integer.parseInt(page.getNumber()) - 1, (int) (page.getWidth() * ReaderApplication.scale), (int) (page.getHeight() * ReaderApplication.scale), false).getPath() + "?handle_by_twixl=true";
                }

                Picasso.get().load(requestUrl + "&page=" + (Integer.parseInt(page.getNumber()) - 1)).fit().centerInside().into(this, new Callback() {
                    @Override
                    public void onSuccess() {
                        imageLoaded = true;


                        if (articleLoadingListener != null)
                            articleLoadingListener.articleLoaded();

                    }

                    @Override
                    public void onError(Exception e) {
                        imageLoaded = false;


                        if (articleLoadingListener != null)
                            articleLoadingListener.articleLoaded();

                    }
                });
            }
        } else {
            // An image that is already loaded makes no new request, and the listener is notified
            // at once.
            if (articleLoadingListener != null)
                articleLoadingListener.articleLoaded();
        }


    }


    public Page getPage() {
        return page;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    /**
     * Cancelling the request keeps a pending load from later putting its image into this view
     * after it has been cleared.
     */
    public void reset() {
        TMLog.ed(getClass(), "reset");
        setImageBitmap(null);
        setImageDrawable(null);
        this.imageLoaded = false;
        Picasso.get().cancelRequest(this);
    }

    public interface ArticleLoadingListener {
        void articleLoaded();
    }


}
