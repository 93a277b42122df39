package com.allalin.singleissuelibrary.extra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links on to other apps.
 */
public class ActivityLauncher {

    /** A drawable id for the image a share attaches; null means the application icon. */
    public static Integer BIG_IMAGE_ICON = null;

    public static void launchBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * "tel:" and "callto:" links open the dialer with the number.
     */
    public static void launchCall(Context context, String url) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(url.replaceFirst("^callto:(//)?", "tel:"))));
    }

    public static void launchMail(Context context, String url) {
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

    /**
     * Shares the text, with the image at attachment when there is one, through the app the user
     * picks.
     */
    public static void launchShare(Context context, String chooserTitle, Uri attachment, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(attachment == null ? "text/plain" : "image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (attachment != null) intent.putExtra(Intent.EXTRA_STREAM, attachment);
        start(context, Intent.createChooser(intent, chooserTitle));
    }

    private static void start(Context context, Intent intent) {
        TMLog.i(ActivityLauncher.class, "Launching " + intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
