/*
 * Reads typed values from the wrapped cursor's current row by column name, looking up the column
 * index again on every call.
 */
package com.allalin.kiosk.database;

import android.database.Cursor;

public class CursorHelper {

    /**
     * The caller positions this cursor; the helper never moves or closes it.
     */
    private final Cursor cursor;

    public CursorHelper(Cursor cursor) {
        this.cursor = cursor;
    }

    public String stringValue(String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public int intValue(String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    public long longValue(String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }
}
