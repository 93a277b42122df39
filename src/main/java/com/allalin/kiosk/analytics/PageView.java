/*
 * Holds one page-view event and converts it between three forms: ContentValues for inserting into
 * the provider, a Cursor row read back when dispatching, and a JSONObject for the request body.
 * AnalyticsReceiver builds it from a broadcast and inserts it with status NEW. TMAnalytics
 * rebuilds instances from the unsent-views cursor and serialises them with toJson. Status is
 * written but never read back from the cursor, and id is neither read nor written by these
 * conversions.
 */
package com.allalin.kiosk.analytics;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.allalin.kiosk.database.CursorHelper;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class PageView {
    private int id;
    private String viewType;
    private String appKey;
    private String deviceId;
    private String issueIdentifier;
    /**
     * Seconds since the epoch, as set by AnalyticsReceiver.
     */
    private long createdOn;

    private String articleName;
    private String orientation;
    /**
     * Holds -1 when the broadcast carries no "page_number" extra.
     */
    private int pageNumber;
    private String assetName;
    private Status status;

    public PageView() {
        // empty constructor for cursor
    }

    /**
     * Copies only the four content extras; the receiver sets the keys, identifiers, timestamp,
     * view type and status afterwards.
     */
    public PageView(Intent intent) {
        this.articleName = intent.getStringExtra("article_name");
        this.orientation = intent.getStringExtra("orientation");
        this.pageNumber = intent.getIntExtra("page_number", -1);
        this.assetName = intent.getStringExtra("asset");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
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

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public String getArticleName() {
        return articleName;
    }

    public void setArticleName(String articleName) {
        this.articleName = articleName;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Reads the columns written by toContentValue except status. The cursor must already be
     * positioned on a row, as convertViews does with moveToFirst and moveToNext.
     */
    public void setValuesFromCursor(Cursor cursor) {
        final CursorHelper cursorHelper = new CursorHelper(cursor);
        this.setAppKey(cursorHelper.stringValue("appKey"));
        this.setDeviceId(cursorHelper.stringValue("deviceId"));
        this.setIssueIdentifier(cursorHelper.stringValue("issueIdentifier"));
        this.setArticleName(cursorHelper.stringValue("articleName"));
        this.setAssetName(cursorHelper.stringValue("assetName"));
        this.setCreatedOn(cursorHelper.longValue("createdOn"));
        this.setOrientation(cursorHelper.stringValue("orientation"));
        this.setPageNumber(cursorHelper.intValue("pageNumber"));
        this.setViewType(cursorHelper.stringValue("viewType"));
    }

    /**
     * Create json object from instance
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("appKey", this.getAppKey());
        json.put("articleName", this.getArticleName());
        json.put("assetName", this.getAssetName());
        json.put("createdOn", this.getCreatedOn());
        json.put("deviceId", this.getDeviceId());
        json.put("issueIdentifier", this.getIssueIdentifier());
        json.put("orientation", this.getOrientation());
        json.put("pageNumber", this.getPageNumber());
        json.put("viewType", this.getViewType());
        return json;
    }

    /**
     * true gives the insert path "view/add"; false gives "view/unsend/all", the same path
     * TMAnalytics queries and updates for unsent views.
     */
    public Uri getUri(boolean local) {
        final String path = local ? "view/add" : "view/unsend/all";
        return Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, path);
    }

    /**
     * Transorm the given pageView to contentValues
     */
    public ContentValues toContentValue() {
        final ContentValues values = new ContentValues();
        values.put("appKey", this.getAppKey());
        values.put("deviceId", this.getDeviceId());
        values.put("issueIdentifier", this.getIssueIdentifier());
        values.put("status", this.getStatus().dbValue());
        values.put("articleName", this.getArticleName());
        values.put("createdOn", this.getCreatedOn());
        values.put("orientation", this.getOrientation());
        values.put("pageNumber", this.getPageNumber());
        values.put("viewType", this.getViewType());
        values.put("assetName", this.getAssetName());
        return values;
    }
}
