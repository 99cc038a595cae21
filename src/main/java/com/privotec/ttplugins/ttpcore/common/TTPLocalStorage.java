package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the plug-in keeps across app starts, in its own SharedPreferences file.
 */
public class TTPLocalStorage {
    private static final String PREFERENCES_NAME = "TTPLocalStorage";
    private final SharedPreferences mPreferences;

    public TTPLocalStorage(Context context) {
        // MODE_PRIVATE keeps the file to this app. Every instance with this name shares the same
        // file.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored string, or null when there is none
     */
    public String getString(String key) {
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        // apply writes to disk in the background, but later reads see the new value at once.
        mPreferences.edit().putString(key, value).apply();
    }

    /**
     * Reading a key that holds another type throws ClassCastException.
     */
    public float getFloat(String key, float defaultValue) {
        return mPreferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }
}
