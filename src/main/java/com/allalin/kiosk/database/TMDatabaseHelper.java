/*
 * Opens the "tm_analytics" SQLite database at version 1 and, on first open, creates the session
 * and page-view tables.
 */
package com.allalin.kiosk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TMDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tm_analytics";
    private static final int DATABASE_VERSION = 1;

    public TMDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        TMSessionTable.onCreate(database);
        TMPageViewsTable.onCreate(database);
    }

    /**
     * The body is empty, so raising DATABASE_VERSION leaves the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

}
