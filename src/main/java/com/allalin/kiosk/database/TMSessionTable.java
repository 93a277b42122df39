/*
 * Names the columns of the session analytics table and creates that table. Sessions are keyed by a
 * text sessionId rather than by a row counter.
 */
package com.allalin.kiosk.database;

import android.database.sqlite.SQLiteDatabase;

public class TMSessionTable {

    public static final String TABLE_NAME = "TMAnalyticsSession";

    public static final String APP_KEY = "appKey";
    /**
     * Primary key; the provider's session/update/<id> URI matches rows on it, and inserting the
     * same id twice does not add a second row.
     */
    public static final String SESSION_ID = "sessionId";
    public static final String DEVICE_ID = "deviceId";
    public static final String ISSUE_IDENTIFIER = "issueIdentifier";
    /**
     * startTime and endTime have no defaults and stay NULL unless a caller sets them.
     */
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String STATUS = "status";


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                " " + APP_KEY + " text DEFAULT(''), " +
                " " + SESSION_ID + " text PRIMARY KEY, " +
                " " + DEVICE_ID + " text DEFAULT(''), " +
                " " + ISSUE_IDENTIFIER + " text DEFAULT(''), " +
                " " + START_TIME + " integer, " +
                " " + END_TIME + " integer, " +
                " " + STATUS + " integer DEFAULT(0));");
    }

}
