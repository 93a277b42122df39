/*
 * Posts one analytics payload to the server on a background thread and reports whether the HTTP
 * call succeeded. The first execute argument is sent as "body" beside the app key, which also goes
 * in the query string. Callers read the Boolean in onPostExecute, as TMAnalytics does to mark the
 * sent rows done or return them for retry.
 */
package com.allalin.kiosk.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsApiCall extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = AnalyticsApiCall.class.getCanonicalName();

    public AnalyticsApiCall(Context context) {
    }

    @Override
    protected Boolean doInBackground(final String... params) {
        try {
            OkHttpClient client = new OkHttpClient();
            Map<String, String> postData = new HashMap<>();
            postData.put("app_key", PlistProperties.getAppKey());
            // Only the first argument is sent; with no arguments the index error is caught below
            // and the call returns false.
            postData.put("body", params[0]);
            final Request request = KioskUtil.postRequest(PlistProperties.getServerUrl() + "analytics" + "?app_key=" + PlistProperties.getAppKey(), postData);
            final Call call = client.newCall(request);
            // isSuccessful is true only for a 2xx response, so any other status code also reports
            // failure.
            return call.execute().isSuccessful();
        } catch (Exception e) {
            TMLog.e(getClass(), "Something went wrong while posting the analytics events: " + e);
            return false;
        }
    }
}
