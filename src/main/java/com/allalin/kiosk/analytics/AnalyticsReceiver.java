/*
 * Turns analytics broadcasts into rows in the analytics content provider. A "track_view" intent
 * becomes a PageView inserted with status NEW. A "track_session" intent either inserts a new
 * OPEN_SESSION row under a fresh id or, on "session_end", updates the row for the last started id
 * to NEW with an end time. The static currentSessionId links the start and end broadcasts, and
 * each start replaces it, so an end always applies to the latest start in this process.
 */
package com.allalin.kiosk.analytics;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.util.DeviceUtil;
import com.allalin.singleissuelibrary.util.UUIDUtil;

public class AnalyticsReceiver extends BroadcastReceiver {
    public static final String TAG = "com.allalin.kiosk.AnalyticsReceiver";
    /**
     * Shared by all receiver instances in the process; it is set on each session start and read on
     * session end.
     */
    public static String currentSessionId;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        TMLog.d(getClass(), "Analytics asset : " + intent.getExtras());
        final String appKey = PlistProperties.getAppKey();
        final String deviceId = DeviceUtil.getUUID(context);
        final String issueIdentifier = intent.getStringExtra("issue_identifier");
        //handle tracking views
        if (intent.getStringExtra("tracking_type").equalsIgnoreCase("track_view")) {
            PageView pageView = new PageView(intent);
            pageView.setIssueIdentifier(issueIdentifier);
            pageView.setAppKey(appKey);
            pageView.setDeviceId(deviceId);
            pageView.setCreatedOn(getCurrentTimestamp());
            // NEW (0) is the status that TMAnalytics.updateStatus moves to BUSY when a dispatch
            // starts.
            pageView.setStatus(Status.NEW);
            pageView.setViewType(intent.getStringExtra("view_type"));
            pageView.setOrientation(intent.getStringExtra("orientation"));
            pageView.setArticleName(intent.getStringExtra("article_name"));
            pageView.setPageNumber(intent.getIntExtra("page_number", -1));
            pageView.setAssetName(intent.getStringExtra("asset"));
            savePageView(context, pageView);
        }

        //handle tracking sessions
        if (intent.getStringExtra("tracking_type").equalsIgnoreCase("track_session")) {
            final Session session = new Session();
            session.setAppKey(appKey);
            session.setDeviceId(deviceId);
            session.setIssueIdentifier(issueIdentifier);
            final String sessionStatus = intent.getStringExtra("session_status");
            // start session
            if (sessionStatus.equalsIgnoreCase("session_start")) {
                session.setStartTime(getCurrentTimestamp());
                // The row stays OPEN_SESSION (3) until session_end sets it to NEW, which is the
                // status a dispatch moves to BUSY.
                session.setStatus(Status.OPEN_SESSION);
                currentSessionId = UUIDUtil.randomUUID();
                session.setSessionId(currentSessionId);
                saveSession(context, session);
            }

            if (sessionStatus.equalsIgnoreCase("session_end")) {
                //end current session
                endCurrentSession(context);
            }
        }
    }

    /**
     * Unix time in seconds: for example, 1700000000123 ms becomes 1700000000, because integer
     * division drops the milliseconds.
     */
    private long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    private void savePageView(Context context, PageView pageView) {
        context.getContentResolver().insert(pageView.getUri(true), pageView.toContentValue());
    }

    private void saveSession(Context context, Session session) {
        context.getContentResolver().insert(Session.getUri(true, false), session.toContentValue());
    }

    private void endCurrentSession(Context context) {
        final Uri updateUri = Session.getUri(true, true);
        // The session id becomes the last path segment, as in ".../session/update/<id>". The row
        // is named by the path, so no selection is passed to update.
        final Uri individualUri = Uri.withAppendedPath(updateUri, String.valueOf(currentSessionId));
        final ContentValues values = new ContentValues();
        // Moves the session from OPEN_SESSION to NEW and stamps its end time in the same update.
        values.put("status", Status.NEW.dbValue());
        values.put("endTime", getCurrentTimestamp());
        context.getContentResolver().update(individualUri, values, null, null);
    }
}
