package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.Request;

public class Util {

    /**
     * A colour from hex without "#" ("1F3A93", or "801F3A93" with its own alpha), with the alpha
     * set from opacity (0 to 1).
     */
    public static int getColorFromStringWithOpacity(String color, double opacity) {
        int rgb = Color.parseColor("#" + color);
        return Color.argb((int) Math.round(opacity * 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    public static boolean hasNetworkConnection(Context context) {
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
        return x >= bx && x <= bx + bw && y >= by && y <= by + bh;
    }

    public static Request getRequest(String url) {
        return new Request.Builder().url(url).get().build();
    }
}
