/*
 * Shows a rating prompt whose title and message are built around the app's name. One button opens
 * the app's store listing and the other only closes the prompt.
 */
package com.allalin.singleissuelibrary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.allalin.singleissuelibrary.R;

public class AppRater {

    /**
     * Asks the user to rate the app; "Rate" opens its store page. The listener, when given, hears
     * every button as well.
     */
    public static void showRateDialog(final Activity activity, final DialogInterface.OnClickListener listener) {
        final String appName = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rate_title, appName))
                .setMessage(activity.getString(R.string.rate_message, appName))
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The listing is chosen by the running package name, so every app built on
                        // this library opens its own.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        // The listener runs after the store opens, and the "later" button hands
                        // the same listener to the dialog directly.
                        if (listener != null) listener.onClick(dialog, which);
                    }
                })
                .setNegativeButton(R.string.rate_later, listener)
                .show();
    }
}
