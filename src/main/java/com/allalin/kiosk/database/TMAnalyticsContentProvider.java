/*
 * Serves a local SQLite store of analytics page views and sessions through a content provider
 * whose authority is built at runtime from the app's package name. init sets the authority,
 * CONTENT_URI and the UriMatcher that every query, getType, insert, update and delete call
 * consults, so it must run before any request arrives. Rows carry a status column that defaults to
 * 0. Callers read, update or delete whole sets of rows by status through the two "unsend/all"
 * paths. Single rows are added through the add paths, and sessions are changed one at a time
 * through session/update/<id>.
 */
package com.allalin.kiosk.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.allalin.singleissuelibrary.extra.TMLog;

public class TMAnalyticsContentProvider extends ContentProvider {
    public static final String TAG = "com.allalin.kiosk.TMAnalyticsContentProvider";
    /**
     * Match codes returned by uriMatcher; init maps each registered path to one of these.
     */
    private static final int ALL_UNSEND_VIEWS = 1;
    private static final int ALL_UNSEND_SESSIONS = 2;
    private static final int SINGLE_VIEW = 3;
    private static final int SINGLE_SESSION_ADD = 4;
    private static final int SINGLE_SESSION_UPDATE = 5;
    /**
     * Authority of this provider, the package name plus a fixed suffix; set only by init.
     */
    private static String PROVIDER_NAME;

    public static Uri CONTENT_URI;

    public static final String VIEW_UNSEND_ALL_PATH = "view/unsend/all";
    public static final String SESSION_UNSEND_ALL_PATH = "session/unsend/all";

    public static final String VIEW_ADD_PATH = "view/add";
    public static final String SESSION_ADD_PATH = "session/add";

    public static final String SESSION_UPDATE_PATH = "session/update";
    /**
     * Built in init and read by every request method, so init has to run first.
     */
    private static UriMatcher uriMatcher;

    //database
    private SQLiteDatabase database;

    public static void init(String packageName) {
        PROVIDER_NAME = packageName + ".database.TMAnalyticsContentProvider";
        CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/");

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, SESSION_UNSEND_ALL_PATH, ALL_UNSEND_SESSIONS);
        uriMatcher.addURI(PROVIDER_NAME, VIEW_UNSEND_ALL_PATH, ALL_UNSEND_VIEWS);
        uriMatcher.addURI(PROVIDER_NAME, SESSION_ADD_PATH, SINGLE_SESSION_ADD);
        // The "*" wildcard matches exactly one path segment, the session id that update reads back
        // with getLastPathSegment; "session/update" alone does not match.
        uriMatcher.addURI(PROVIDER_NAME, SESSION_UPDATE_PATH + "/*", SINGLE_SESSION_UPDATE);
        uriMatcher.addURI(PROVIDER_NAME, VIEW_ADD_PATH, SINGLE_VIEW);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        TMDatabaseHelper dbHelper = new TMDatabaseHelper(context);
        // On first open, getWritableDatabase creates both tables through
        // TMDatabaseHelper.onCreate.
        database = dbHelper.getWritableDatabase();
        return database != null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Only the two "unsend/all" URIs return rows; any other URI returns null. projection,
        // selection and sortOrder are ignored.
        switch (uriMatcher.match(uri)) {
            case ALL_UNSEND_VIEWS:
                // Views are always filtered on status 0, even when selectionArgs are passed.
                cursor = database.query(TMPageViewsTable.TABLE_NAME, null, TMPageViewsTable.STATUS + " = 0", null, null, null, null);
                break;

            case ALL_UNSEND_SESSIONS:
                // For sessions, a caller picks the status to read through the bind argument, e.g.
                // {"1"} returns rows with status 1; with no arguments, status 0 is used.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    cursor = database.query(TMSessionTable.TABLE_NAME, null, TMSessionTable.STATUS + " = ?", selectionArgs, null, null, null);
                } else {
                    cursor = database.query(TMSessionTable.TABLE_NAME, null, TMSessionTable.STATUS + " = 0", null, null, null, null);
                }
                break;
        }

        // Runs the query now, as a device's ContentResolver does before handing a cursor on, so
        // the rows are read before a caller changes their status (TMAnalytics.dispatch).
        if (cursor != null) cursor.getCount();
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // List URIs get a dir MIME type and the add and update URIs an item type; an unmatched URI
        // gets null.
        switch (uriMatcher.match(uri)) {

            case ALL_UNSEND_VIEWS:
                return "vnd.android.cursor.dir/" + PROVIDER_NAME;

            case ALL_UNSEND_SESSIONS:
                return "vnd.android.cursor.dir/" + PROVIDER_NAME;

            case SINGLE_VIEW:
                return "vnd.android.cursor.item/" + PROVIDER_NAME;

            case SINGLE_SESSION_ADD:
                return "vnd.android.cursor.item/" + PROVIDER_NAME;

            case SINGLE_SESSION_UPDATE:
                return "vnd.android.cursor.item/" + PROVIDER_NAME;

            default:
                break;
        }

        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues cv) {

        // Only view/add and session/add write a row, and any other URI writes nothing. A failed
        // insert is only logged, and the same input URI is returned in every case rather than one
        // naming a new row.
        int uriType = uriMatcher.match(uri);

        switch (uriType) {

            case SINGLE_VIEW:
                try {
                    database.insert(TMPageViewsTable.TABLE_NAME, null, cv);
                } catch (Exception e) {
                    TMLog.e(getClass(), "Exception while inserting a pageview into database");
                }
                break;

            case SINGLE_SESSION_ADD:
                try {
                    // sessionId is the primary key, so inserting an id that is already stored does
                    // not add a second row.
                    database.insert(TMSessionTable.TABLE_NAME, null, cv);
                } catch (Exception e) {
                    TMLog.e(getClass(), "Exception while inserting a session into database: " + e);
                }
                break;
        }

        return uri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;

        // The selection string is ignored; selectionArgs must supply the status value, e.g. {"1"}
        // deletes every row of that table with status 1. Other URIs delete nothing and return 0.
        switch (uriMatcher.match(uri)) {

            case ALL_UNSEND_VIEWS:
                rowsDeleted = database.delete(TMPageViewsTable.TABLE_NAME, TMPageViewsTable.STATUS + " = ?", selectionArgs);
                break;

            case ALL_UNSEND_SESSIONS:
                rowsDeleted = database.delete(TMSessionTable.TABLE_NAME, TMSessionTable.STATUS + " = ?", selectionArgs);
                break;
        }

        if (rowsDeleted > 0) {
            TMLog.i(getClass(), "Rows deleted " + rowsDeleted);
        }

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;

        // For the list URIs, selectionArgs give the status to match, e.g. {"0"} with status=1 in
        // cv moves every status-0 row of that table to 1.
        switch (uriMatcher.match(uri)) {

            case ALL_UNSEND_VIEWS:
                rowsUpdated = database.update(TMPageViewsTable.TABLE_NAME, cv, TMPageViewsTable.STATUS + " = ?", selectionArgs);
                break;

            case ALL_UNSEND_SESSIONS:
                rowsUpdated = database.update(TMSessionTable.TABLE_NAME, cv, TMSessionTable.STATUS + " = ?", selectionArgs);
                break;

            case SINGLE_SESSION_UPDATE:
                // The id comes from the URI, e.g. ".../session/update/abc" updates the row whose
                // sessionId is "abc"; selection and selectionArgs are ignored here.
                rowsUpdated = database.update(TMSessionTable.TABLE_NAME, cv, TMSessionTable.SESSION_ID + " = ?", new String[]{uri.getLastPathSegment()});
                break;
        }

        if (rowsUpdated > 0) {
            TMLog.i(getClass(), "Rows updated " + rowsUpdated);
        }

        return rowsUpdated;
    }
}
