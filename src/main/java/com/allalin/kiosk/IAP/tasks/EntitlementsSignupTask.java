/*
 * Signs the user in at the entitlements server: doInBackground posts app and device fields plus
 * every query parameter of the given URI to the "signin" action URL and parses the JSON reply.
 * onPostExecute then sends the web view to the signin_error page with the error string, or stores
 * the token through KioskUtil and sends it to the signin_succeeded page. Building, sending or
 * parsing failures end in a null result.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.IAP.util.TWXMap;
import com.allalin.kiosk.entitlements.EntitlementsUtil;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Task to sign in at the auth server and pass the <code>token</code> parameter.
 * Result will either be a signin_succeeded page, which will contain a token
 * or an error page, which will contain an error string.
 * <p>
 * Task needs urls for action=signin and signin_succeeded, signin_error
 */

public class EntitlementsSignupTask extends AsyncTask<Void, Void, JSONObject> {

    public static final String TAG = EntitlementsSignupTask.class.getName();

    WebView mWebview;
    Context mContext;
    Uri mUri;

    public EntitlementsSignupTask(WebView webView, Uri uri) {
        // The web view's context serves for package info, URL lookup and token storage.
        mContext = webView.getContext();
        mWebview = webView;
        mUri = uri;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            //Collect the POST params
            Map<String, String> params = new HashMap<String, String>();

            String url;

            params.put("do", "signin");
            params.put("app_id", mContext.getPackageName());
            params.put("udid", DeviceUtil.getUUID(mContext));
            params.put("device_model", DeviceUtil.getDeviceModel());
            params.put("app_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);

            // URI parameters are added after the fixed fields, so one with the same name, such as
            // "udid", replaces the fixed value.
            for (String key : mUri.getQueryParameterNames()) {
                String value = mUri.getQueryParameter(key);
                params.put(key, value);
            }

            //Log all arguments excluding password
            Map<String, String> logParams = new HashMap<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    //Obfuscate password
                    if (entry.getKey().equalsIgnoreCase("password")) {
                        // A new char array is zero-filled, so replacing "\0" yields one asterisk
                        // per character; e.g. a 6-character password logs as "******".
                        value = new String(new char[value.length()]).replace("\0", "*");
                    }

                    logParams.put(key, value);
                } catch(Exception e) {
                    //ignore
                }
            }

            url = EntitlementsUtil.urlForAction("signin", mContext);
            TMLog.i(getClass(), url + " " + TWXMap.encodeAsQueryString(logParams));
            OkHttpClient client = new OkHttpClient();

            Response response = client.newCall(KioskUtil.postRequest(EntitlementsUtil.urlForAction("signin", mContext), params)).execute();
            if (response.isSuccessful()) {
                return new JSONObject(response.body().string());
            }

            // The body of an unsuccessful response is still parsed; a body that is not JSON throws
            // into the catch and the result becomes null.
            JSONObject json = new JSONObject(response.body().string());
            if (json.has("error")) {
                TMLog.e(getClass(),"Error " + json.getString("error"));
            } else {
                String message = response.message();
                TMLog.e(getClass(),"Error " + message);
            }
            // Returned even without an "error" key; onPostExecute then loads nothing, since it has
            // no "token" either.
            return json;
        } catch (Exception e) {
            TMLog.e(getClass(), "Error " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            TMLog.i(getClass(),"Result:" + result);
            // A null result makes has() throw, which the catch logs, leaving the web view
            // unchanged; "error" is checked before "token", so it wins if both are present.
            if (result.has("error")) {
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_error", "error", result.getString("error"), mContext));
            } else if (result.has("token")) {
                String token = result.getString("token");

                // The token is stored before the success page loads.
                KioskUtil.setEntitlementsToken(mContext, token);
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_succeeded", "token", token, mContext));
            }

        } catch (Exception e) {
            TMLog.e(getClass(), "Error : " + e);
        }
    }
}
