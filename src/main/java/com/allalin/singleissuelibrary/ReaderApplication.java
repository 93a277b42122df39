/*
 * Holds the reader's process-wide state in static fields that activities read and write directly.
 * onCreate fills the settings, screen metrics and device flags once per process, and registers a
 * Picasso instance that can draw PDF pages. The reader keeps currentArticle and articlemap current
 * as pages turn, and reset clears the publication-specific fields before another publication
 * opens. FileLocator reads appType and subPath to build paths, so both must be set before any file
 * is looked up.
 */
package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.allalin.pdflibrary.handler.TWXPicassoHandler;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.tasks.SettingsPlistHandler;
import com.foxit.sdk.common.PDFException;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Application class and the reader's global state. onCreate loads tm_settings.plist into
 * properties and takes the screen size from the display; the reader sets scale and offsets for the
 * publication's page size and keeps currentArticle and articlemap current.
 */
public class ReaderApplication extends Application {

    /**
     * Saved in onCreate so static code that has no context of its own, such as FileLocator, can
     * still reach the app.
     */
    private static Context appContext;

    /**
     * Starts as magazine. LandingActivity switches it to library when it extracts an expansion
     * archive, which also moves FileLocator's base folder.
     */
    public static Publication.Type appType = Publication.Type.magazine;
    /**
     * Replaced in onCreate by the parsed tm_settings.plist; until then it is this empty map.
     */
    public static Map<String, Object> properties = new HashMap<String, Object>();
    public static TwixlReaderAndroidActivity readeractivity;

    /** Screen size in px. */
    public static float width;
    public static float height;
    /** Publication units to px, and the margins of the letter-boxed page area in px. */
    public static double scale = 1;
    public static double offsetX;
    public static double offsetY;
    /**
     * Pixels per dp from the display metrics, for example 2.0 on a screen with twice the baseline
     * density; it is 1 until onCreate runs.
     */
    public static double screenDensity = 1;

    /**
     * The key into articlemap; getCurrentPagePosition combines the two.
     */
    public static int currentArticle;
    /** The current page of each article. */
    public static HashMap<Integer, Integer> articlemap = new HashMap<Integer, Integer>();
    /** The open publication's folder, "<appPath>/publication/". */
    public static String subPath = "";
    public static String supportEmail = "";

    public static boolean isKindleFire;
    public static boolean lowMemoryDevice;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        properties = new SettingsPlistHandler(this).get();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        screenDensity = metrics.density;

        // True only when the manufacturer string matches case-insensitively and the model starts
        // with "KF".
        isKindleFire = Build.MANUFACTURER.equalsIgnoreCase("Amazon") && Build.MODEL.startsWith("KF");
        // Takes the platform's own low-RAM flag for the device.
        lowMemoryDevice = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
        TMLog.i(ReaderApplication.class, properties.size() + " settings, screen " + (int) width + "x" + (int) height);
        registerPdfPages();
    }

    /**
     * Picasso draws PDF pages (and tiles of page images) through TWXPicassoHandler, which fetches
     * remote PDFs with OkHttp. When the PDF SDK's licence is refused, Picasso keeps its default
     * handlers, and every page image and strip asked for with handle_by_twixl=true, PNG as well
     * as PDF, stays blank.
     */
    private void registerPdfPages() {
        // Picasso lets its singleton be set only once and before first use, so this must run
        // before anything calls Picasso.get.
        try {
            TWXPicassoHandler pdfPages = TWXPicassoHandler.getInstance(this);
            pdfPages.setDownloader(new OkHttp3Downloader(this));
            Picasso.setSingletonInstance(new Picasso.Builder(this).addRequestHandler(pdfPages).build());
        } catch (PDFException e) {
            TMLog.e(ReaderApplication.class, "PDF pages are not drawn: " + e.getMessage());
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int getScreenWidth() {
        return (int) width;
    }

    public static int getScreenHeight() {
        return (int) height;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, so a missing dimension gives a
        // height of 0.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isInAssets(Context context, String path) {
        // The asset exists if it opens. The stream is closed at once, and any IOException,
        // including a missing file, gives false.
        try {
            InputStream stream = context.getAssets().open(path);
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The index of the current page within the current article.
     */
    public static int getCurrentPagePosition() {
        // With articlemap {2=5} and currentArticle 2 this gives 5; an article not in the map gives
        // 0.
        Integer page = articlemap.get(currentArticle);
        return page == null ? 0 : page;
    }

    /**
     * Clears the reader's static state so the previous publication is not shown.
     */
    public static void reset() {
        currentArticle = 0;
        // A new map rather than clear(), so code still holding the old map keeps its contents.
        articlemap = new HashMap<Integer, Integer>();
        // An empty subPath makes FileLocator resolve publication paths against the base folder
        // itself.
        subPath = "";
        readeractivity = null;
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        TwixlReaderAndroidActivity.json_articles = null;
        TwixlReaderAndroidActivity.publicationsettings = new Publication();
    }
}
