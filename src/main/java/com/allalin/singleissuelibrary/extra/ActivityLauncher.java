/*
 * Starts other activities from reader content: browser, dialer, mail, share chooser, error screen,
 * the single-issue reader and the PDF viewer. The link and share launchers go through start. start
 * logs the intent at info level and adds FLAG_ACTIVITY_NEW_TASK, so any Context, not only an
 * Activity, can launch them.
 */
package com.allalin.singleissuelibrary.extra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.allalin.pdflibrary.TWXPdfViewActivity;
import com.allalin.pdflibrary.models.TWXPdfReaderOptions;
import com.allalin.singleissuelibrary.ErrorActivity;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.pdf.PdfHandler;

import java.io.File;

/**
 * Hands links on to other apps.
 */
public class ActivityLauncher {

    /** A drawable id for the image a share attaches; null means the application icon. */
    public static Integer BIG_IMAGE_ICON = null;

    public static void launchBrowser(Context context, String url) {
        // Uri.parse does not check the URL; whatever app claims the scheme opens it.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * "tel:" and "callto:" links open the dialer with the number.
     */
    public static void launchCall(Context context, String url) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(url.replaceFirst("^callto:(//)?", "tel:"))));
    }

    public static void launchMail(Context context, String url) {
        // ACTION_SENDTO goes to apps that handle the URI's scheme, such as mailto.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

    /**
     * Shares the text, with the image at attachment when there is one, through the app the user
     * picks.
     */
    public static void launchShare(Context context, String chooserTitle, Uri attachment, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The type follows the attachment: plain text without one, any image type with one.
        intent.setType(attachment == null ? "text/plain" : "image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (attachment != null) intent.putExtra(Intent.EXTRA_STREAM, attachment);
        // start flags and launches the chooser wrapper, so the user picks an app each time.
        start(context, Intent.createChooser(intent, chooserTitle));
    }

    private static void start(Context context, Intent intent) {
        TMLog.i(ActivityLauncher.class, "Launching " + intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app can handle the intent, startActivity throws ActivityNotFoundException to the
        // caller.
        context.startActivity(intent);
    }

    public static void launchError(Activity activity, String message) {
        ErrorActivity.start(activity, message);
    }

    /**
     * Opens the reader on the app's own publication, as the app type says where it lies: bundled
     * magazine/ assets, or a folder of the app (LandingActivity sets library for an extracted
     * expansion archive). The start screen is finished, so Back leaves the app.
     */
    public static void launchSingleIssue(Activity activity) {
        Intent intent = new Intent(activity, TwixlReaderAndroidActivity.class);
        // The reader receives the app type by its enum name.
        intent.putExtra("appType", ReaderApplication.appType.name());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens a PDF that a page links to in the PDF viewer, coloured and shared as the store opens a
     * PDF issue, with the reader's handler for its links and sharing.
     */
    public static void launchPdfViewer(TwixlReaderAndroidActivity activity, File file) {
        TWXPdfReaderOptions options = new TWXPdfReaderOptions(activity, file.getPath(), file.getName(), "");
        // The share button shows only when the publication settings allow sharing.
        options.setToolbarShareButtonVisible(TwixlReaderAndroidActivity.publicationsettings.isAllowSharing());
        // Parsed with a "#" added, so the settings hold bare hex. A value that Color.parseColor
        // rejects throws here.
        options.setToolbarColor(Color.parseColor("#" + PlistProperties.getNavigationBarBackgroundColor()));
        options.setToolbarTextColor(Color.parseColor("#" + PlistProperties.getNavigationBarForegroundColor()));
        options.setToolbarIconTintColor(Color.parseColor("#" + PlistProperties.getNavigationBarForegroundColor()));
        // The handler gets the reader's properties, the current article's name and the file path.
        options.setHandler(new PdfHandler(activity.properties, activity.getCurrentArticle().getName(), file.getPath()));
        activity.startActivity(new Intent(activity, TWXPdfViewActivity.class).putExtra(TWXPdfViewActivity.EXTRA_PDF_OPTIONS, options));
    }
}
