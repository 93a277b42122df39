/*
 * Static helpers shared by the reader: colour parsing, network and orientation checks, hit boxes,
 * HTTP requests, page lists and the choice of publication descriptor. Several of them read global
 * state held in ReaderApplication and TwixlReaderAndroidActivity (screen size, app type,
 * orientation, article list), which must be set before they are called.
 */
package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.model.Publication;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;

public class Util {

    /**
     * A colour from hex without "#" ("1F3A93", or "801F3A93" with its own alpha), with the alpha
     * set from opacity (0 to 1).
     */
    public static int getColorFromStringWithOpacity(String color, double opacity) {
        // Any alpha in the string is dropped. With "1F3A93" and opacity 0.5, alpha is round(127.5)
        // = 128, giving 0x801F3A93. A string that Color.parseColor rejects throws
        // IllegalArgumentException.
        int rgb = Color.parseColor("#" + color);
        return Color.argb((int) Math.round(opacity * 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    public static boolean hasNetworkConnection(Context context) {
        // getActiveNetworkInfo is null when no network is active, which counts as no connection.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Keeps the current orientation until resetSensorToOrientation.
     */
    public static void lockRotation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void resetSensorToOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Whether (x, y) lies in the box at (bx, by); note the height comes before the width.
     */
    public static boolean tapAreaCheck(int x, int y, double bx, double by, double bh, double bw) {
        // Edges are inclusive: with the box at (10, 20), height 50 and width 100, the point (110,
        // 70) is inside and (111, 70) is not.
        return x >= bx && x <= bx + bw && y >= by && y <= by + bh;
    }

    public static Request getRequest(String url) {
        return new Request.Builder().url(url).get().build();
    }

    /**
     * The article's pages for the screen's current orientation.
     */
    public static ArrayList<Page> getCorrectPages(Article article) {
        return TwixlReaderAndroidActivity.isPortrait ? article.getPortraitPages() : article.getLandscapePages();
    }

    /**
     * Starts every article at its first page.
     */
    public static void createEmptyHashMap() {
        // Replaces the whole map, keyed by article index with page 0 for each, so pages remembered
        // before are lost.
        ReaderApplication.articlemap = new HashMap<Integer, Integer>();
        for (int i = 0; i < TwixlReaderAndroidActivity.articles.size(); i++) {
            ReaderApplication.articlemap.put(i, 0);
        }
    }

    /**
     * The descriptor to open: of the screen-size descriptors in Constants.publicationXmls that the
     * publication has, the one closest to the screen's aspect ratio, then to its size; else
     * publication.xml.
     */
    public static String getPublicationXml(Context context) {
        // Worked case: a 1920x1200 screen gives longSide 1920 and ratio 1.6.
        // "publication_1280x800.xml" then scores a ratio difference of 0 and a size difference of
        // 640, so it beats a 2048x1536 descriptor, whose ratio difference is about 0.27.
        double longSide = Math.max(ReaderApplication.width, ReaderApplication.height);
        double ratio = longSide / Math.min(ReaderApplication.width, ReaderApplication.height);
        // Kept when no listed descriptor both has two size numbers and is present.
        String best = Constants.iPadXml;
        double bestRatio = Double.MAX_VALUE;
        double bestSize = Double.MAX_VALUE;
        for (String xml : Constants.publicationXmls) {
            // "publication_1280x800.xml" gives {"1280", "800"}, "publication.xml" nothing
            String[] size = xml.replaceAll("[^0-9x]", "").split("x");
            // Bundled magazines are looked up in the magazine/ assets, other app types in the
            // publication folder.
            boolean present = ReaderApplication.appType == Publication.Type.magazine
                    ? ReaderApplication.isInAssets(context, "magazine/" + xml)
                    : FileLocator.getPathForUrl(xml, context, 0, 0, 0, false).exists();
            if (size.length == 2 && present) {
                double w = Double.parseDouble(size[0]);
                double ratioDifference = Math.abs(w / Double.parseDouble(size[1]) - ratio);
                double sizeDifference = Math.abs(w - longSide);
                // The strict comparisons mean that on a full tie the descriptor listed first wins.
                if (ratioDifference < bestRatio || (ratioDifference == bestRatio && sizeDifference < bestSize)) {
                    best = xml;
                    bestRatio = ratioDifference;
                    bestSize = sizeDifference;
                }
            }
        }
        return best;
    }
}
