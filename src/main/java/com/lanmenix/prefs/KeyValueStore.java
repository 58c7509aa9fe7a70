/*
 * Reads and writes single rows of SQLite tables through DbHelper, behind a package-private
 * singleton created on first use by the holder class. Every call opens its own database connection
 * and closes it before returning.
 */
package com.lanmenix.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmenix.utility.DbHelper;

//数据库存取键值
class KeyValueStore {

    private KeyValueStore() {
    }

    /**
     * Builds a new DbHelper on every call; the caller closes the database.
     */
    private SQLiteDatabase openDatabase(Context context, boolean isWrite) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db;
        if (isWrite) {
            db = dbHelper.getWritableDatabase();
        } else {
            db = dbHelper.getReadableDatabase();
        }

        return db;
    }
    //静态内部类持有单例
    static KeyValueStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final KeyValueStore INSTANCE = new KeyValueStore();
    }

    /**
     * row names two columns: row[0] is matched against obj and row[1] is read; for row
     * {"key","value"} and obj "name" it returns value from the first row whose key equals "name",
     * or null when the column is missing or no row matches.
     */
    String queryValue(Context context, String tableName, String[] row, String obj) {
        SQLiteDatabase db = openDatabase(context, false);
        Cursor cursor = db.query(tableName,
                new String[]{row[1]},
                row[0] + "=?",
                new String[]{obj}, null, null, null);

        int keyIndex = cursor.getColumnIndex(row[1]);
        int recordCount = cursor.getCount();

        // Every branch closes the cursor and the database before returning, since openDatabase
        // hands out a fresh connection on each call.
        if (keyIndex != -1 && recordCount != 0) {
            if (cursor.moveToFirst()) {
                String value = cursor.getString(keyIndex);
                cursor.close();
                db.close();
                return value;
            } else {
                cursor.close();
                db.close();
                return null;
            }
        } else {
            cursor.close();
            db.close();
            return null;
        }
    }

    /**
     * row and str are parallel arrays: row[i] is the column that takes str[i], so str needs at
     * least as many entries as row; replace inserts the row, or replaces one that clashes with it
     * on a unique key.
     */
    void saveValues(Context context, String tableName, String[] row, String[] str) {
        SQLiteDatabase db = openDatabase(context, true);
        ContentValues value = new ContentValues();
        int length = row.length;

        for (int i = 0; i < length; ++i) {
            value.put(row[i], str[i]);
        }

        db.replace(tableName, null, value);
        db.close();
    }
}
