/*
 * Reports a completed purchase in the background by posting the product identifier and the
 * purchase receipt, together with device, app and entitlement details, to the server's "subscribe"
 * endpoint. The outcome is left in success and the static error_code, both reset at the start of
 * each run, for a subclass or caller to read. On a successful reply the body is never read; only a
 * failed reply's body is parsed, for its log message.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SubscriptionTask extends AsyncTask<Void, Void, Void> {
    private Context mContext;
    private final String TAG = SubscriptionTask.class.getName();
    protected boolean success = false;
    /**
     * Static, so tasks running at the same time share it, and each run's reset to 0 can wipe
     * another task's code.
     */
    protected static int error_code;
    private String mIdentifier;
    private String mJsonPurchaseReceipt;

    public SubscriptionTask(Context context, String identifier, String jsonPurchaseReceipt) {
        mContext = context;
        mIdentifier = identifier;
        mJsonPurchaseReceipt = jsonPurchaseReceipt;
    }

    @Override
    protected Void doInBackground(Void... params) {
        TMLog.d(getClass(), "Register subscription " + mIdentifier);
        String url = PlistProperties.getServerUrl() + "subscribe";
        // Both outcome fields are reset before the request so a run is judged only by its own
        // result.
        success = true;
        error_code = 0;
        try {

            Map mValuePairs = new HashMap<>();

            mValuePairs.put("app_key", PlistProperties.getAppKey());
            mValuePairs.put("uuid", DeviceUtil.getUUID(mContext));
            mValuePairs.put("install_date", String.format("%d", KioskUtil.getInstallDate(mContext)));
            mValuePairs.put("id", mIdentifier);
            mValuePairs.put("type", DeviceUtil.getDeviceType());
            // The receipt JSON is sent exactly as passed to the constructor.
            mValuePairs.put("receipt", mJsonPurchaseReceipt);

            mValuePairs.put("device_model", DeviceUtil.getDeviceModel());

            mValuePairs.put("entitlement_url", PlistProperties.getEntitlementsUrl() );
            mValuePairs.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle() );
            mValuePairs.put("entitlement_token", KioskUtil.getEntitlementsToken(mContext) );

            mValuePairs.put("os_version", "" + Build.VERSION.SDK_INT);
            mValuePairs.put("app_version", PlistProperties.getAppVersion());
            mValuePairs.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
            mValuePairs.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
            mValuePairs.put("screen_width", "" + ReaderApplication.getScreenWidth());
            mValuePairs.put("screen_height", "" + ReaderApplication.getScreenHeight());

            mValuePairs.put("supported_formats", "pdf,jpg");

            TMLog.i(getClass(), url);

            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall( KioskUtil.postRequest( url, mValuePairs ) ).execute();

            if (!response.isSuccessful()) {
                // The error body is parsed as JSON only to choose a log message; a non-JSON body
                // throws, and the catch below then replaces the code with IOException.
                JSONObject errorResult = new JSONObject(response.body().string());
                if(errorResult.has("error")){
                    TMLog.e(getClass(), "Download task error " + errorResult.getString("error"));
                }else {
                    TMLog.e(getClass(), "Download task error " + response.message());
                }
                success = false;
                error_code = ErrorCodes.HttpHostConnectionException;
            }else {
                TMLog.d(getClass(), "Unzipping is done");
            }
        } catch (Exception e) {
            success = false;
            error_code = ErrorCodes.IOException;
        }

        return null;
    }
}
