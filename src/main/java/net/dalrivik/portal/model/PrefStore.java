/*
 * Wraps one private SharedPreferences file chosen by name, with typed get and put for strings,
 * booleans, ints and longs. Each write opens its own editor and calls apply, so the change shows
 * in memory at once, is written to disk later, and a failed disk write is not reported. The set
 * and put names for strings and booleans do the same thing.
 */
package net.dalrivik.portal.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file.
 */
public class PrefStore {
    protected final Context context;
    protected final SharedPreferences prefs;

    public PrefStore(String name, Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        // Getters return defValue for an absent key; a key stored under another type makes
        // SharedPreferences throw ClassCastException.
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
