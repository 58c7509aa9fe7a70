/*
 * SQLite schema for the key-value table that SharedPrefs reaches through KeyValueStore. Key is
 * UNIQUE, so a plain second insert of an existing key violates the constraint.
 */
package com.lanmenix.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//键值表：Key 唯一，Value 为值
public class DbHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "KeyValue";
    public static final String KEY_COLUMN = "Key";
    public static final String VALUE_COLUMN = "Value";

    public DbHelper(Context context) {
        // Stays at version 1 because onUpgrade is empty. Raising the version would run no
        // migration and leave the old table as it is.
        super(context, "zytk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY_COLUMN + " TEXT UNIQUE, " + VALUE_COLUMN + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
