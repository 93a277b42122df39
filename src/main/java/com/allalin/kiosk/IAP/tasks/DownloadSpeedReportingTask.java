/*
 * Sends one report of a finished download to the server's log-purchase endpoint: the download id,
 * the elapsed time and an error message. It runs in the background and is fire-and-forget. The
 * response is not inspected, and any exception is only logged.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.IAP.util.TWXMap;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.util.HashMap;
import java.util.Map;

public class DownloadSpeedReportingTask extends AsyncTask<Long, Void, Void> {

    private final Long downloadTime;
    private final int errorCode;
    protected final String downloadId;

    public DownloadSpeedReportingTask(Context context, String downloadId, Long downloadTime, int errorCode) {
        super();
        this.downloadId = downloadId;
        this.downloadTime = downloadTime;
        this.errorCode = errorCode;
    }

    @Override
    protected Void doInBackground(Long... params) {

        String url = PlistProperties.getServerUrl() + "log-purchase";

        try {

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("download_id", downloadId);
            parameters.put("elapsed", String.valueOf(downloadTime));
            // Error code 0 is sent as an empty string, and any other code is sent as its readable
            // message from ErrorCodes.
            parameters.put("error", errorCode == 0 ? "" : ErrorCodes.getMessage(errorCode));

            TMLog.i(getClass(), url + " " + TWXMap.encodeAsQueryString(parameters));

            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(KioskUtil.postRequest(url, parameters));
            // The call blocks this background thread until the server answers, and its result is
            // not used.
            call.execute();
        } catch (Exception e) {
            TMLog.e(getClass(), e);
        }

        return null;
    }
}
