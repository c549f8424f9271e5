/*
 * Keeps one private SharedPreferences file, named "app.context", behind a single enum instance, so
 * every caller reads and writes string and boolean settings through the same object. init must be
 * called first; until then the field is null and every getter and setter throws
 * NullPointerException.
 */
package com.android.mp3cutter;

import android.content.Context;
import android.content.SharedPreferences;

public enum AppPreferences {
    INSTANCE;
    private SharedPreferences preferences;

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("app.context", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * apply makes the new value visible to later reads at once and writes it to disk in the
     * background.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

}
