package com.allalin.singleissuelibrary.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.model.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files of the open publication: in its folder, or in the magazine/ assets of a bundled issue.
 */
public class TMFile {

    private static final String WEBRESOURCE = "webresource://";

    /**
     * Decodes an image of the publication, scaled to w x h when both are given, or at its own
     * size. Null when it cannot be read.
     */
    public static Drawable loadImage(String url, int page, double w, double h, boolean transparent) {
        Context context = ReaderApplication.getAppContext();
        try (InputStream bounds = open(context, url)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bounds, null, options);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = transparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            while (w > 0 && h > 0 && options.outWidth / (options.inSampleSize * 2) >= w && options.outHeight / (options.inSampleSize * 2) >= h) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = open(context, url)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return null;
            if (w > 0 && h > 0) bitmap = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            TMLog.e(TMFile.class, "Could not load image " + url, e);
            return null;
        }
    }

    private static InputStream open(Context context, String url) throws IOException {
        if (ReaderApplication.appType == Publication.Type.magazine) {
            return context.getAssets().open("magazine/" + url);
        }
        return new FileInputStream(FileLocator.getPathForUrl(url, context, 0, 0, 0, false));
    }

    /**
     * Whether a publication-relative file exists in the publication or in the app's assets.
     */
    public static boolean fileExists(Context context, String relativePath) {
        return FileLocator.getPathForUrl(relativePath, context, 0, 0, 0, false).exists()
                || ReaderApplication.isInAssets(context, relativePath);
    }

    /**
     * A URL a WebView or an intent can load: "webresource://x" and relative paths become file URLs
     * of the publication's files (or of the app's assets), any URL with a scheme stays as it is.
     */
    public static String getWebviewUrl(String url) {
        if (url == null) return null;
        String path;
        if (url.startsWith(WEBRESOURCE)) {
            path = "WebResources/" + url.substring(WEBRESOURCE.length());
        } else if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        } else {
            path = url;
        }
        Context context = ReaderApplication.getAppContext();
        String file = path.split("[?#]")[0];
        File local = FileLocator.getPathForUrl(file, context, 0, 0, 0, false);
        if (!local.exists() && ReaderApplication.isInAssets(context, file)) return "file:///android_asset/" + path;
        return "file://" + local.getPath() + path.substring(file.length());
    }

    /**
     * The same for a PDF, whose path callers take from the result.
     */
    public static String getPdfviewUrl(String url) {
        return getWebviewUrl(url);
    }
}
