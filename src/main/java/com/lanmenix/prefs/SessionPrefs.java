/*
 * Thin wrapper over SharedPrefs: the two-argument constructor binds a fixed key for getStoredValue
 * and setStoredValue, while the other methods take a key per call or use the fixed userName entry.
 */
package com.lanmenix.prefs;

import android.content.Context;

//存取偏好设置
public class SessionPrefs {

    private SharedPrefs store;
    /**
     * Set only by the two-argument constructor; after the one-argument constructor it stays null.
     */
    private String key;

    public SessionPrefs(Context context) {
        store = new SharedPrefs(context);
    }

    public SessionPrefs(Context context, String key) {
        this(context);
        this.key = key;
    }

    // 获取键的字符串对应值
    public String getStoredValue() {
        return store.readValue(key);
    }

    /**
     * Stores value under the key given to the constructor.
     */
    public void setStoredValue(String value) {
        store.writeValue(key, value);
    }

    // 存键值（任意存取键值）
    public void putValue(String key, String val) {
        store.putString(key, val);
    }

    public String getUserName() {
        return store.getString("userName");
    }

    public void setUserName(String name) {
        store.putString("userName", name);
    }

    public String getValue(String key) {
        return store.getString(key);
    }
}
