/*
 * Names the columns of the page-view analytics table and creates that table. The provider and its
 * callers use these constants as column keys for inserts, queries and status updates.
 */
package com.allalin.kiosk.database;

import android.database.sqlite.SQLiteDatabase;

public class TMPageViewsTable {

    public static final String TABLE_NAME = "TMAnalyticsView";

    /**
     * Autoincremented row id, so inserts do not need to supply it.
     */
    public static final String ID = "id";

    public static final String VIEW_TYPE = "viewType";
    public static final String APP_KEY = "appKey";
    public static final String DEVICE_ID = "deviceId";
    public static final String ISSUE_IDENTIFIER = "issueIdentifier";
    /**
     * Has no default, so a row inserted without it holds NULL.
     */
    public static final String CREATED_ON = "createdOn";
    public static final String ARTICLE_NAME = "articleName";
    public static final String ORIENTATION = "orientation";
    public static final String ASSET_NAME = "assetName";
    public static final String PAGE_NUMBER = "pageNumber";
    /**
     * Defaults to 0, the status the provider's view list query always selects.
     */
    public static final String STATUS = "status";

    public static void onCreate(SQLiteDatabase database) {
        // IF NOT EXISTS leaves an existing table and its rows in place when this runs again.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                " " + ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                " " + VIEW_TYPE + " text DEFAULT(''), " +
                " " + APP_KEY + " text DEFAULT(''), " +
                " " + DEVICE_ID + " text DEFAULT(''), " +
                " " + ISSUE_IDENTIFIER + " text DEFAULT(''), " +
                " " + CREATED_ON + " integer, " +
                " " + ARTICLE_NAME + " text DEFAULT(''), " +
                " " + ORIENTATION + " text DEFAULT(''), " +
                " " + ASSET_NAME + " text DEFAULT(''), " +
                " " + PAGE_NUMBER + " integer DEFAULT(0), " +
                " " + STATUS + " integer DEFAULT(0));");
    }

}
