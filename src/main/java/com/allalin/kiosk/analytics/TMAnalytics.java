/*
 * Batches unsent sessions and page views from the analytics provider and posts them to the
 * backend, repeating on a timer. dispatch queries both unsent paths, marks NEW rows BUSY, builds
 * one JSON body with "sessions" and "views" arrays and hands it to AnalyticsApiCall. On failure
 * the BUSY rows go back to NEW. On success they are deleted, or in debug mode the rows with the
 * debug code are marked DONE. setup must be called first so the scheduled run has a Context.
 */
package com.allalin.kiosk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.allalin.kiosk.database.TMAnalyticsContentProvider;
import com.allalin.kiosk.utils.DebugUtil;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.extra.TMLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class for interacting with the
 * analytics database and backend APIs
 */
public class TMAnalytics {

    /**
     * In milliseconds, as Handler.postDelayed expects: 600000 ms is 600 s.
     */
    public static final long INTERVAL = 600000; // run every 10 minutes
    private static final String TAG = "com.allalin.kiosk.TMAnalytics";
    /**
     * new Handler() binds to the Looper of the thread that first loads this class, so scheduled
     * dispatches run on that thread.
     */
    private static Handler intervalHandler = new Handler();
    /**
     * Set by setup and read only by dispatchRunnable, so setup must run before the first delayed
     * run.
     */
    private static Context mContext;
    final static Runnable dispatchRunnable = new Runnable() {
        public void run() {
            TMAnalytics.dispatch(mContext, false);
        }
    };

    public static void setup(Context context) {
        mContext = context;
    }

    public static void dispatch(final Context context, boolean disableInterval) {

        // Without a connection nothing is queried or changed, but the next run is still scheduled
        // below.
        if (Util.hasNetworkConnection(context)) {

            Uri sessionUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "session/unsend/all");
            final Cursor sessions = context.getContentResolver().query(sessionUri, null, null, null, null);

            Uri viewUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "view/unsend/all");
            final Cursor views = context.getContentResolver().query(viewUri, null, null, null, null);

            // Statuses change and a request is made only when at least one cursor has rows.
            if ((sessions != null && sessions.getCount() > 0) || (views != null && views.getCount() > 0)) {
                TMLog.i(TMAnalytics.class, "Dispatching analytics to backend.");
                // NEW rows become BUSY before sending, so the result of the call can be applied to
                // the BUSY rows.
                updateStatus(context, Status.BUSY);

                sendDataToBackend(context, sessions, views);
            }
            // sendDataToBackend has read them before it returns.
            if (sessions != null) sessions.close();
            if (views != null) views.close();
        }

        // Cancelling first keeps at most one pending run, so repeated dispatch calls reschedule
        // rather than stack. When disableInterval is true, the timer simply stops.
        intervalHandler.removeCallbacks(dispatchRunnable);

        // Run indefinitely every 10 minutes
        if (!disableInterval) {
            intervalHandler.postDelayed(dispatchRunnable, INTERVAL);
        }
    }

    private static void sendDataToBackend(final Context context, final Cursor sessions, final Cursor pageViews) {
        try {
            final String requestJson = prepareJson(sessions, pageViews);

            // onPostExecute runs on the main thread after doInBackground returns its Boolean.
            final AnalyticsApiCall apiCall = new AnalyticsApiCall(context) {
                @Override
                protected void onPostExecute(final Boolean analyticsSaved) {
                    // Success clears the sent rows; failure puts BUSY rows back to NEW so the next
                    // run retries them. Status is named in full: here it would mean AsyncTask.Status.
                    if (analyticsSaved) {
                        updateStatus(context, com.allalin.kiosk.analytics.Status.DONE);
                    } else {
                        updateStatus(context, com.allalin.kiosk.analytics.Status.NEW);
                    }
                }
            };
            // do not use normal async as it will run on a single thread, but use the thread pool executor to run each call on separate threads
            apiCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestJson);
            TMLog.d(TMAnalytics.class, "Request json : " + requestJson);

        } catch (JSONException e) {
            TMLog.e(TMAnalytics.class, "Error while converting the session and views cursor to json: " + e);
        }
    }

    /**
     * Each branch passes the status to move from as the only selection argument, with no selection
     * string, and leaves the filtering to the provider's "unsend/all" paths.
     */
    private static void updateStatus(Context context, Status status) {
        final Uri sessionUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI,
                "session/unsend/all");

        final Uri pageViewUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI,
                "view/unsend/all");

        final ContentValues contentValues = new ContentValues();
        contentValues.put("status", status.dbValue());

        // Moves BUSY rows back to NEW after a failed send.
        if (status == Status.NEW) {
            context.getContentResolver().update(sessionUri, contentValues, null, new String[]{String.valueOf(Status.BUSY.dbValue())});
            context.getContentResolver().update(pageViewUri, contentValues, null, new String[]{String.valueOf(Status.BUSY.dbValue())});
        }

        if (status == Status.BUSY) {
            context.getContentResolver().update(sessionUri, contentValues, null, new String[]{String.valueOf(Status.NEW.dbValue())});
            context.getContentResolver().update(pageViewUri, contentValues, null, new String[]{String.valueOf(Status.NEW.dbValue())});
        }

        if (status == Status.DONE) {
            // In debug mode sent rows are kept: rows with the DEBUG_MODE code (999999) are set to
            // DONE (4) instead of BUSY rows being deleted.
            if (DebugUtil.isDebugMode()) {
                context.getContentResolver().update(sessionUri, contentValues, null, new String[]{String.valueOf(Status.DEBUG_MODE.dbValue())});
                context.getContentResolver().update(pageViewUri, contentValues, null, new String[]{String.valueOf(Status.DEBUG_MODE.dbValue())});
            } else {
                context.getContentResolver().delete(sessionUri, null, new String[]{String.valueOf(Status.BUSY.dbValue())});
                context.getContentResolver().delete(pageViewUri, null, new String[]{String.valueOf(Status.BUSY.dbValue())});
            }
        }
    }

    /**
     * Produces {"sessions":[...],"views":[...]}. An empty cursor gives an empty array, so both
     * keys are always present.
     */
    private static String prepareJson(Cursor sessions, Cursor pageViews) throws JSONException {
        final JSONObject data = new JSONObject();
        final JSONArray sessionsArray = new JSONArray();
        final JSONArray viewsArray = new JSONArray();
        // session
        convertSessions(sessions, sessionsArray);
        // views
        convertViews(pageViews, viewsArray);
        // add to json object
        data.put("sessions", sessionsArray);
        data.put("views", viewsArray);
        return data.toString();
    }

    /**
     * moveToFirst returns false for an empty cursor, so no row is read; otherwise each row becomes
     * one JSON object, in cursor order.
     */
    private static void convertViews(Cursor views, JSONArray viewsArray) throws JSONException {
        if (views.moveToFirst()) {
            do {
                final PageView pageView = new PageView();
                pageView.setValuesFromCursor(views);
                viewsArray.put(pageView.toJson());
            } while (views.moveToNext());
        }
    }

    private static void convertSessions(Cursor sessions, JSONArray sessionsArray) throws JSONException {
        if (sessions.moveToFirst()) {
            do {
                final Session session = new Session();
                session.setValuesFromCursor(sessions);
                sessionsArray.put(session.toJson());
            } while (sessions.moveToNext());
        }
    }
}
