/*
 * Registers the device for push messages by posting the push registration id, a dash-free device
 * UUID and app and device details to the server's "registerDevice" endpoint, then shows a toast
 * with the outcome. doInBackground returns the HTTP status message on success or null on failure,
 * and records failures in the static success and error_code fields, which onPostExecute reads on
 * the UI thread. Because those two fields are static, instances running at the same time overwrite
 * each other's outcome. When started from the debug dialog, it also sends a device name and a
 * test-device flag and confirms success with a toast.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegisterDeviceTask extends AsyncTask<String, Void, String> {
    private static String TAG = RegisterDeviceTask.class.getName();
    private static boolean success;
    private static int error_code;

    private String mUuid;
    private String mRegId;
    private boolean mIsFromDebugDialog;

    public Context mContext;
    public RegisterDeviceTask(String regId, String deviceId, long timestamp, Context context, boolean isFromDebugDialog) {
        mRegId = regId;
        mUuid = deviceId;
        mContext = context;
        mIsFromDebugDialog = isFromDebugDialog;

    }

    @Override
    protected String doInBackground(String... params) {
        // Only success is reset per run; error_code keeps its old value but is only reported when
        // success is false.
        success = true;
        try {
            Map registerParams = new HashMap<>();
            TMLog.d(getClass(), "Values: " + PlistProperties.getAppKey() + " ; " + mUuid.replace("-",""));
            TMLog.d(getClass(), "Reg id : " + mRegId);
            registerParams.put("app_key",  PlistProperties.getAppKey() );
            registerParams.put("token", mRegId);
            // Dashes are stripped before sending, so "ab-cd" is sent as "abcd".
            registerParams.put("uuid", mUuid.replace("-","") );
            registerParams.put("type", DeviceUtil.getDeviceType());
            registerParams.put("os_version", "" + Build.VERSION.SDK_INT );
            registerParams.put("device_model", DeviceUtil.getDeviceModel());

            if(mIsFromDebugDialog){
                registerParams.put("name", KioskUtil.getDeviceName(mContext));
                registerParams.put("test_device", "1");
            }

            registerParams.put("app_version", PlistProperties.getAppVersion());
            registerParams.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
            registerParams.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
            registerParams.put("entitlement_url", PlistProperties.getEntitlementsUrl());
            registerParams.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle());
            registerParams.put("entitlement_token", KioskUtil.getEntitlementsToken(mContext));
            registerParams.put("screen_width", "" + ReaderApplication.getScreenWidth());
            registerParams.put("screen_height", "" + ReaderApplication.getScreenHeight());

            registerParams.put("supported_formats", "pdf,jpg");

            String postUrl = PlistProperties.getServerUrl() + "registerDevice";
            TMLog.i(getClass(), postUrl);


            OkHttpClient client = new OkHttpClient();
            Response registerResponse = client.newCall( KioskUtil.postRequest(PlistProperties.getServerUrl() + "registerDevice", registerParams ) ).execute();
            if (registerResponse.isSuccessful()) {
                String result = registerResponse.body().string();
                // Even a 2xx reply counts as a failure when its body contains "error" in any
                // letter case. Only a body without it returns the status message, whose non-null
                // value tells onPostExecute that registration worked.
                if (result.toLowerCase(Locale.ENGLISH).contains("error")) {
                    serverErrorHandling(result);
                }else{
                    return registerResponse.message();
                }

            } else {
                // The body is closed unread on a non-2xx reply, which releases the connection.
                registerResponse.body().close();
                success = false;
                error_code = ErrorCodes.HttpHostConnectionException;
            }
        } catch (Exception e) {
            success = false;
            TMLog.e(getClass(), e);
            error_code = ErrorCodes.IOException;
        }
        if (!success){
            TMLog.e(getClass(), "Error registering push " + error_code);
        }
        return null;
    }
    /**
     * Later keyword matches overwrite earlier ones. These tests are case-sensitive, so a body that
     * passed the case-insensitive "error" check may match none of them: that is an unknown server
     * error (13).
     */
    private static void serverErrorHandling(String s) {
        success = false;
        error_code = ErrorCodes.Unknown_server_error;
        TMLog.e(RegisterDeviceTask.class, "Error while registering your device " + s);
        if (s.contains("type")) {
            error_code = ErrorCodes.Invalid_type;
        }
        if (s.contains("token")) {
            error_code = ErrorCodes.Invalid_token;
        }
        if (s.contains("application key")) {
            error_code = ErrorCodes.Invalid_app_key;
        }
        if (s.contains("uuid")) {
            error_code = ErrorCodes.Invalid_UUID;
        }
        if (s.contains("os_version")) {
            error_code = ErrorCodes.Invalid_os_version;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result covers both the server-error and exception paths. A successful
        // registration outside the debug dialog shows nothing.
        if (result == null || !success){
            TMLog.e(getClass(), "There was an error while registering your device. Error message " + ErrorCodes.getMessage(error_code));

            Toast.makeText(mContext.getApplicationContext(),"There was an error while registering your device. Error message " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();

        }else if(mIsFromDebugDialog){
            Toast.makeText(mContext.getApplicationContext(),"Your device is now registered as a test device", Toast.LENGTH_LONG).show();
        }
    }
}
