/*
 * Holds two separate key-value stores behind one object. getString and putString use the private
 * "config" preferences file. readValue and writeValue go through KeyValueStore to the SQLite table
 * that DbHelper defines. A key written through one pair is never visible through the other.
 */
package com.lanmenix.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmenix.utility.DbHelper;

//偏好设置与数据库键值存取
public class SharedPrefs {

    /**
     * The key column comes first and the value column second; writeValue passes its pair in the
     * same order.
     */
    private static final String[] COLUMNS = {DbHelper.KEY_COLUMN, DbHelper.VALUE_COLUMN};

    private Context context;
    private SharedPreferences preferences;

    public SharedPrefs(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    // 未设置时返回 null
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String readValue(String key) {
        return KeyValueStore.getInstance().queryValue(context, DbHelper.TABLE_NAME, COLUMNS, key);
    }

    public void writeValue(String key, String value) {
        KeyValueStore.getInstance().saveValues(context, DbHelper.TABLE_NAME, COLUMNS, new String[]{key, value});
    }
}
