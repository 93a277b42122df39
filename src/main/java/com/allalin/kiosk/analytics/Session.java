/*
 * Holds one reading session and converts it to ContentValues for the provider, back from a Cursor
 * row, and to a JSONObject for the request body. AnalyticsReceiver inserts a new session as
 * OPEN_SESSION and later updates it by sessionId through the update path. TMAnalytics reads unsent
 * sessions back and serialises them. Status is stored but never read back or sent.
 */
package com.allalin.kiosk.analytics;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.allalin.kiosk.database.CursorHelper;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    /**
     * A random UUID from UUIDUtil, used as the last path segment when the session is ended.
     */
    private String sessionId;
    private String appKey;
    private String deviceId;
    private String issueIdentifier;
    /**
     * startTime and endTime are in seconds; endTime stays 0 in the inserted row until session_end
     * updates it.
     */
    private long startTime;
    private long endTime;
    private Status status;

    /**
     * local with update gives "session/update" (the caller appends an id), local alone gives
     * "session/add", and any non-local call gives "session/unsend/all" whatever the value of
     * update.
     */
    public static Uri getUri(boolean local, boolean update) {
        String path;
        if (local) {
            path = update ? "session/update" : "session/add";
        } else {
            path = "session/unsend/all";
        }
        return Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, path);
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getIssueIdentifier() {
        return issueIdentifier;
    }

    public void setIssueIdentifier(String issueIdentifier) {
        this.issueIdentifier = issueIdentifier;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Transform the given session to contentValues
     */
    public ContentValues toContentValue() {
        final ContentValues values = new ContentValues();
        values.put("appKey", this.getAppKey());
        values.put("sessionId", this.getSessionId());
        values.put("deviceId", this.getDeviceId());
        values.put("issueIdentifier", this.getIssueIdentifier());
        values.put("startTime", this.getStartTime());
        values.put("endTime", this.getEndTime());
        values.put("status", this.getStatus().dbValue());
        return values;
    }

    /**
     * Read out cursor and set values
     */
    public void setValuesFromCursor(Cursor cursor) {
        final CursorHelper cursorHelper = new CursorHelper(cursor);
        this.setAppKey(cursorHelper.stringValue("appKey"));
        this.setDeviceId(cursorHelper.stringValue("deviceId"));
        this.setEndTime(cursorHelper.intValue("endTime"));
        this.setIssueIdentifier(cursorHelper.stringValue("issueIdentifier"));
        this.setSessionId(cursorHelper.stringValue("sessionId"));
        this.setStartTime(cursorHelper.intValue("startTime"));
    }

    /**
     * Transform the given Session to a json object.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject responseObject = new JSONObject();
        responseObject.put("appKey", this.getAppKey());
        responseObject.put("deviceId", this.getDeviceId());
        responseObject.put("endTime", this.getEndTime());
        responseObject.put("issueIdentifier", this.getIssueIdentifier());
        responseObject.put("sessionId", this.getSessionId());
        responseObject.put("startTime", this.getStartTime());
        return responseObject;
    }
}
